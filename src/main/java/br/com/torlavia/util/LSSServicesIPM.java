package br.com.torlavia.util;

import br.com.torlavia.IRQRequisicaoDownload;
import br.com.torlavia.IRQRequisicaoGet;
import br.com.torlavia.LSGRequisicao;
import br.com.torlavia.enums.LSGConfiguracaoEnum;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Endereços dos servidores de serviços e de download
 *
 */
public class LSSServicesIPM {

    private static List<String> dadosDownload;

    /**
     * Retorna o XML com as informações dos componentes, buscado no endereço de
     * serviços informado pelo router
     *
     * @return String, vazia quando não for possível buscar
     */
    public static String getXmlComponentsService() {
        String enderecoServices;
        try {
            IRQRequisicaoDownload reqDownload = LSGRequisicao.getNewRequisicaoDownload();
            reqDownload.setUrl(LSGConfiguracaoEnum.URL_ROUTER.toString());
            reqDownload.addParametro("function", "Host");
            reqDownload.addParametro("host", "UpdateCompServerLocal");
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

        IRQRequisicaoGet reqGet = LSGRequisicao.getNewRequisicaoGet();
        reqGet.setUrl(enderecoServices);
        if (!reqGet.doRequest()) {
            return "";
        }
        return reqGet.getResponseEntityAsString();
    }

    /**
     * Retorna dados de download fornecidos pelo router
     *
     * @return lista com os dados
     */
    private static synchronized List<String> getInfoDownload() {
        if (dadosDownload == null) {
            dadosDownload = new ArrayList<>();

            IRQRequisicaoDownload reqDownload = LSGRequisicao.getNewRequisicaoDownload();
            reqDownload.setUrl(LSGConfiguracaoEnum.URL_ROUTER.toString() + "/isr_ipmrouter.php");
            reqDownload.addParametro("service", "DWN");
            reqDownload.addParametro("session_router", "Um91dGVyLklQTS5BbWJpZW50ZQ==");
            if (!reqDownload.doRequest()) {
                return dadosDownload;
            }

            String response = reqDownload.getResponseEntityAsString();
            if (!response.equals("")) {
                try {
                    response = URLDecoder.decode(response, StandardCharsets.UTF_8);
                    for (String dado : response.split("##")) {
                        dadosDownload.add(new String(Base64.getMimeDecoder().decode(dado), StandardCharsets.UTF_8));
                    }
                } catch (IllegalArgumentException ex) {
                    LSGSystemLog.log("Dados de download inválidos. " + ex.getMessage());
                    dadosDownload.clear();
                }
            }
        }
        return dadosDownload;
    }

    /**
     * Retorna o host de download
     *
     * @return String
     */
    public static String getHostDownload() {
        List<String> dados = getInfoDownload();
        return (dados.size() > 0 ? dados.get(0) : "http://download.example/");
    }

    /**
     * Retorna o usuário utilizado para obter acesso ao host de download
     *
     * @return String
     */
    public static String getUserDownload() {
        List<String> dados = getInfoDownload();
        return (dados.size() > 2 ? dados.get(2) : "<download-user>");
    }

    /**
     * Retorna o password utilizado para obter acesso ao host de download
     *
     * @return String
     */
    public static String getPassDownload() {
        List<String> dados = getInfoDownload();
        return (dados.size() > 3 ? dados.get(3) : "<download-password>");
    }
}
