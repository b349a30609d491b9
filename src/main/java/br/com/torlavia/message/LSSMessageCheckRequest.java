package br.com.torlavia.message;

import br.com.torlavia.IRQRequisicaoDownload;
import br.com.torlavia.IRQRequisicaoGet;
import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGRequisicao;
import br.com.torlavia.enums.LSGConfiguracaoEnum;
import br.com.torlavia.update.LSSUpdateManager;
import br.com.torlavia.util.LSGGenericUtils;
import br.com.torlavia.util.LSSServicesIPM;
import br.com.torlavia.util.LSSXMLProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a set of connectivity checks and collects one entry per probed endpoint in arrayResponse,
 * which becomes the message data.
 */
public class LSSMessageCheckRequest extends LSGMessage {

    private static final String URL_ATENDE_NET = "https://portal-a.example/";
    private static final String URL_NFSE_NET = "https://portal-b.example/index.php";
    private static final String URL_CERTIFICADO = "?download=/programas/instaladoresweb/websocketserver/ipmwscert.crt";

    private JSONArray arrayResponse;

    /**
     * Adicionada na variável arrayResponse dados a serem retornados ao frontEnd
     *
     * @param url endereço informado
     * @param status valor boolean indicando erro/ok
     * @param resposta resposta da requisição, com erro ou ok
     */
    private void doAdicionadaRetorno(String url, boolean status, String resposta) {
        if (arrayResponse == null) {
            arrayResponse = new JSONArray();
        }
        JSONObject objeto = new JSONObject();
        objeto.put("endereco", url);
        // Status is encoded as the string "1" or "0", not as a boolean.
        objeto.put("status", status ? "1" : "0");
        objeto.put("resposta", resposta);
        arrayResponse.put(objeto);
    }

    private String getEnderecoRouter() {
        IRQRequisicaoDownload reqDownload = LSGRequisicao.getNewRequisicaoDownload();
        reqDownload.setUrl(LSGConfiguracaoEnum.URL_ROUTER.toString());
        reqDownload.addParametro("function", "Host");
        reqDownload.addParametro("host", "UpdateCompServerLocal");
        reqDownload.doRequest();
        String response = reqDownload.getResponseEntityAsString();

        String enderecoServices = null;
        // A parse failure records the raw response as a failure and returns null. An empty value
        // is recorded as a failure but is still returned.
        try {
            enderecoServices = LSSXMLProcessor.getValueFromFirstElement(response, "variavel");
        } catch (Exception ex) {
            doAdicionadaRetorno(LSGConfiguracaoEnum.URL_ROUTER.toString(), false, response);
            return null;
        }
        doAdicionadaRetorno(LSGConfiguracaoEnum.URL_ROUTER.toString(), !enderecoServices.equals(""), response);
        return enderecoServices;
    }

    private void doSendRequest(String url) {
        IRQRequisicaoGet reqIpmCom = LSGRequisicao.getNewRequisicaoGet();
        reqIpmCom.setUrl(url);
        // On failure only the response code is recorded, e.g. "Status: 404".
        if (reqIpmCom.doRequest()) {
            doAdicionadaRetorno(url, true, reqIpmCom.getResponseEntityAsString());
        } else {
            doAdicionadaRetorno(url, false, new StringBuilder("Status: ")
                    .append(reqIpmCom.getResponseCode()).toString());
        }
    }

    /**
     * Solicitação de download no host de download dos serviços para verificar
     * integridade dos dados.
     *
     * @return boolean informa se a solicitação foi finalizada com sucesso ou
     * não.
     */
    private boolean doSendRequestDownloadRouter() {
        // String.valueOf turns a null host into the text "null" instead of throwing.
        String url = new StringBuilder(String.valueOf(LSSServicesIPM.getHostDownload())).append(URL_CERTIFICADO).toString();
        return doSendDownloadRequest(url);
    }

    /**
     * Solicitação de download no host do primeiro componente para verificar
     * integridade dos dados dos componentes.
     *
     * @return boolean informa se o download foi finalizado com
     * sucesso ou não.
     */
    private boolean doSendRequestDownloadComponent() {
        LSSUpdateManager mgr = new LSSUpdateManager();

        // Only the first component's host is probed. An empty list is recorded as a failure with
        // an empty address.
        if (mgr.getListComponent() != null && mgr.getListComponent().size() > 0) {
            String url = new StringBuilder(String.valueOf(mgr.getListComponent().get(0).getHostDownload())).append(URL_CERTIFICADO).toString();
            return doSendDownloadRequest(url);
        }
        doAdicionadaRetorno("", false, "Não foi possível buscar a URL de download dos componentes.");
        return false;
    }

    /**
     * Solicitação de download no componente para verificar integridade dos
     * dados dado a URL informada para download.
     *
     * @param url Url informada para realização do download.
     * @return boolean valor booleano informando se o download foi realizado com
     * sucesso ou não.
     */
    private boolean doSendDownloadRequest(String url) {
        Path tempFile = null;
        try {
            tempFile = Files.createTempFile(LSGGenericUtils.getTempDir().toPath(), "IPM", ".crt");
        } catch (IOException e) {
            doAdicionadaRetorno(url, false, "Não foi possíver criar o arquivo temporário para testar o download");
            return false;
        }
        IRQRequisicaoDownload reqDown = LSGRequisicao.getNewRequisicaoDownload();
        reqDown.getBasicAuth().setUsuario(LSSServicesIPM.getUserDownload());
        reqDown.getBasicAuth().setSenha(LSSServicesIPM.getPassDownload());
        reqDown.setUrl(url);
        reqDown.setFilePath(tempFile.toString());
        boolean requestDownload = reqDown.doDownloadFile();
        // Success requires both a reported download and a non-empty file. The temporary file is
        // deleted in either case.
        if (requestDownload && tempFile.toFile().exists() && tempFile.toFile().length() > 0) {
            doAdicionadaRetorno(url, true, "Arquivo baixado com sucesso");
            tempFile.toFile().delete();
            return true;
        }
        doAdicionadaRetorno(url, false, "Não foi possível baixar o arquivo.");
        if (tempFile.toFile().exists()) {
            tempFile.toFile().delete();
        }
        return false;
    }

    /**
     * Each check records its own result instead of throwing, so one failure never stops the later
     * checks. The router address is probed only when it resolves to a non-empty value.
     */
    public void doCheckRequest() {
        String enderecoServices = getEnderecoRouter();
        if (enderecoServices != null && !enderecoServices.equals("")) {
            doSendRequest(enderecoServices);
        }
        doSendRequest(URL_ATENDE_NET);
        doSendRequest(URL_NFSE_NET);
        doSendRequestDownloadRouter();
        doSendRequestDownloadComponent();

        // arrayResponse is non-null here because every download check adds an entry. success is
        // set to true whatever the individual results are.
        this.setData(arrayResponse);
        this.setSuccess(true);
    }
}
