/*
 * Loads the list of component descriptions from one of two sources and keeps it in a static cache
 * shared by every manager instance. When the SERVER_UPDATE_HOST property is empty the list is
 * built from the XML that LSSServicesIPM returns; otherwise it is requested from that repository,
 * whose JSON answer is parsed with LSSComponentInfo.fromJson. The name filter belongs to each
 * instance and is applied on every read, never to the cache itself.
 */
package br.com.torlavia.component;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGPropriedades;
import br.com.torlavia.enums.LSGPropertiesEnum;
import br.com.torlavia.service.LSGRequisicaoService;
import br.com.torlavia.util.LSSServicesIPM;
import br.com.torlavia.util.LSSXMLProcessor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LSSComponentManager {

    /**
     * An empty string means no filter; a set filter keeps only components whose whole name equals
     * it ignoring case.
     */
    private String componentFilter = "";

    /**
     * Null until the first getComponents call, and again after a reload request.
     */
    private static List<LSSComponentInfo> components;

    public void setComponentFilter(String componentFilter) {
        this.componentFilter = componentFilter;
    }

    public List<LSSComponentInfo> getComponents(boolean reload) throws Exception {
        if (reload) {
            // Dropping the cache makes the next call fetch the whole list from the source again.
            components = null;
        }

        return getComponents();
    }

    public List<LSSComponentInfo> getComponents() throws Exception {
        if (components == null) {
            components = getAvalaibleComponents();
        }

        // With no filter the cached list itself is returned, so changes a caller makes to it are
        // seen by later calls; a filter returns a new list.
        if (!componentFilter.isEmpty()) {
            List<LSSComponentInfo> componentesFilter = new ArrayList<LSSComponentInfo>();

            for (LSSComponentInfo component : components) {
                if (component.getNome().equalsIgnoreCase(componentFilter)) {
                    componentesFilter.add(component);
                }
            }
            return componentesFilter;
        }
        return components;
    }

    private List<LSSComponentInfo> getAvalaibleComponents() throws Exception {
        LSGPropriedades props = new LSGPropriedades();
        String repositorio = props.getPropriedade(LSGPropertiesEnum.SERVER_UPDATE_HOST.toString());

        // A null or empty property selects the XML source.
        if (repositorio == null || repositorio.isEmpty()) {
            return getComponentesServices();
        } else {
            return getComponentesRepositorio(repositorio);
        }
    }

    private List<LSSComponentInfo> getComponentesServices() throws Exception {
        List<LSSComponentInfo> componentes = new ArrayList<LSSComponentInfo>();

        String xmlComponents = LSSServicesIPM.getXmlComponentsService();
        // An empty answer is treated as a failure, while a null parsed document gives an empty
        // list instead of an error.
        if (xmlComponents.equals("")) {
            throw new Exception("Não foi possível carregar o XML com informações dos componentes");
        }

        Document doc = LSSXMLProcessor.getDocumentFromXml(xmlComponents);
        if (doc == null) {
            return componentes;
        }

        // getElementsByTagName searches all descendants, so "dados" elements at any depth are
        // read; each must hold every tag below, or item(0) is null and a NullPointerException
        // follows.
        NodeList nodeList = doc.getDocumentElement().getElementsByTagName("dados");

        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);

            String nome = element.getElementsByTagName("pronome").item(0).getTextContent();

            LSSComponentInfo component = new LSSComponentInfo();

            component.setNome(nome);
            component.setBuild(element.getElementsByTagName("hprbuild").item(0).getTextContent());
            component.setDataHoraBuild(element.getElementsByTagName("hprdatahoraarquivo").item(0).getTextContent());
            component.setDataHoraPublicacao(element.getElementsByTagName("hprdatapub").item(0).getTextContent());
            component.setDescricao(element.getElementsByTagName("prodescricao").item(0).getTextContent());
            component.setEnderecoDownload(element.getElementsByTagName("comp_end_download").item(0).getTextContent());
            component.setHostDownload(element.getElementsByTagName("end_download").item(0).getTextContent());
            // The size arrives as text, so an empty tag gives size 0.
            component.setTamanho(element.getElementsByTagName("hprtamanho").item(0).getTextContent());
            component.setIdentificador(element.getElementsByTagName("proprogramid").item(0).getTextContent());

            componentes.add(component);
        }

        return componentes;
    }

    private List<LSSComponentInfo> getComponentesRepositorio(String repositorio) throws Exception {
        LSGRequisicaoService request = new LSGRequisicaoService(repositorio, "LSSUpdate");
        // sendDirect returning false ends the load with an exception and leaves the cache unset.
        request.addData("", "getComponentes", null);
        if (!request.sendDirect())
        {
            throw new Exception("Erro ao buscar os dados dos componentes no repositorio: " + repositorio
                    + ". Verifique se o mesmo está disponível e configurado.");
        }
        
        LSGMessage resposta = request.processResponse();
        List<LSSComponentInfo> componentes = LSSComponentInfo.fromJson(resposta.getData());
        
        for(int i = 0; i < componentes.size(); i++)
        {
            LSSComponentInfo componente = componentes.get(i);
            
            // The build installed on the repository is the build it offers
            String installedBuild = componente.getInstalledBuild();
            
            // For example, a repository reporting installed build "3.2" turns 3.2 into the offered
            // build, and clearing the installed build makes the next getInstalledBuild read the
            // local jar.
            if(installedBuild != null && !installedBuild.isEmpty())
            {
                componente.setBuild(componente.getInstalledBuild());
                componente.setInstalledBuild(null);
            }
            
            // getStatus returns any status the JSON carried, otherwise it compares the offered
            // build with the local jar now; clearing status afterwards makes the next getStatus
            // call compare again.
            componente.setStatusRepositorio(componente.getStatus());
            componente.setStatus(null);
        }
        
        return componentes;
    }
}
