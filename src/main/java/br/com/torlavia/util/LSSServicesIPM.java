package br.com.torlavia.util;

import br.com.torlavia.IRQRequisicaoDownload;
import br.com.torlavia.IRQRequisicaoGet;
import br.com.torlavia.LSGRequisicao;
import br.com.torlavia.enums.LSGConfiguracaoEnum;
import br.com.torlavia.resource.LSGResource;

/**
 * Endereços dos servidores de serviços e de download
 *
 */
public class LSSServicesIPM {

    /**
     * Retorna o XML com as informações dos componentes, buscado no endereço de
     * serviços informado pelo router
     *
     * @return String, vazia quando não for possível buscar
     */
    public static String getXmlComponentsService() {
        // This takes two steps. First the router is asked for the services address (the "variavel"
        // element), then the XML is fetched from that address.
        String enderecoServices;
        try {
            IRQRequisicaoDownload reqDownload = LSGRequisicao.getNewRequisicaoDownload();
            reqDownload.setUrl(LSGConfiguracaoEnum.URL_ROUTER.toString());
            reqDownload.addParametro("function", "Host");
            reqDownload.addParametro("host", "UpdateCompServerLocal");
            // Every failure returns "", never null, so callers only need to check for empty.
            if (!reqDownload.doRequest()) {
                return "";
            }
            enderecoServices = LSSXMLProcessor.getValueFromFirstElement(reqDownload.getResponseEntityAsString(), "variavel");
        } catch (Exception ex) {
            LSGSystemLog.log("Não foi possível buscar o endereço de serviços. " + ex.getMessage());
            return "";
        }
        if (enderecoServices.isEmpty()) {
            return "";
        }

        // This second request is outside the try, so an exception here reaches the caller.
        IRQRequisicaoGet reqGet = LSGRequisicao.getNewRequisicaoGet();
        reqGet.setUrl(enderecoServices);
        if (!reqGet.doRequest()) {
            return "";
        }
        return reqGet.getResponseEntityAsString();
    }

    /**
     * Retorna o host de download informado pelo router
     *
     * @return String
     */
    public static String getHostDownload() {
        // A new LSGResource is created on every call.
        return new LSGResource().getHostDownload();
    }

    /**
     * Retorna o usuário utilizado para obter acesso ao host de download
     *
     * @return String
     */
    public static String getUserDownload() {
        return new LSGResource().getUserDownload();
    }

    /**
     * Retorna o password utilizado para obter acesso ao host de download
     *
     * @return String
     */
    public static String getPassDownload() {
        return new LSGResource().getPassDownload();
    }
}
