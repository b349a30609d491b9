package br.com.torlavia.service;

import br.com.torlavia.IRQRequisicaoDownload;
import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGRequisicao;
import br.com.torlavia.message.LSGMessageData;
import br.com.torlavia.util.LSSServicesIPM;

import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.json.JSONObject;

/**
 * Envia uma mensagem à API HTTP de outra instância (repositório) e trata a
 * resposta
 */
public class LSGRequisicaoService {

    private final IRQRequisicaoDownload requisicao;
    private LSGMessageData data;

    /**
     * @param repositorio endereço da API do repositório
     * @param servico serviço da API (ex.: LSSUpdate)
     */
    public LSGRequisicaoService(String repositorio, String servico) {
        requisicao = LSGRequisicao.getNewRequisicaoDownload();
        requisicao.setUrl(repositorio + "/" + servico);
        // Credentials are read once here; later changes don't affect this instance.
        requisicao.getBasicAuth().setUsuario(LSSServicesIPM.getUserDownload());
        requisicao.getBasicAuth().setSenha(LSSServicesIPM.getPassDownload());
    }

    /**
     * Cria a mensagem a ser enviada. Ela só é convertida em JSON no envio,
     * então ainda pode receber parâmetros.
     *
     * @return a mensagem criada
     */
    public LSGMessageData addData(String componente, String metodo, JSONObject parametros) {
        // Each call replaces the previous message with a new id; only the last one is sent.
        data = new LSGMessageData();
        data.setId(UUID.randomUUID().toString());
        data.setComponent(componente);
        data.setMethod(metodo);
        if (parametros != null) {
            data.setParameters(parametros);
        }
        return data;
    }

    public IRQRequisicaoDownload getRequisicao() {
        return requisicao;
    }

    /**
     * Envia a mensagem no campo "mensagem", sem ler a resposta
     *
     * @return true quando o repositório responder com status 2xx
     */
    public boolean sendDirect() {
        // Requires addData first. Each call appends another "mensagem" parameter, so a second call
        // sends both copies.
        requisicao.addParametro("mensagem", data.getData().toString());
        return requisicao.doRequest();
    }

    /**
     * @return true quando a resposta for um arquivo
     */
    public boolean isFileResponse() {
        // Compared lower-cased, so "Application/Octet-Stream; ..." also matches; no Content-Type
        // gives false.
        return requisicao.getResponseContentType().toLowerCase()
                .startsWith(ContentType.APPLICATION_OCTET_STREAM.getMimeType());
    }

    /**
     * Lê a resposta JSON do repositório
     *
     * @return a resposta como mensagem
     * @throws Exception com a mensagem de erro, quando success for false
     */
    public LSGMessage processResponse() throws Exception {
        // An empty body or one that isn't a JSON object throws JSONException.
        JSONObject resposta = new JSONObject(requisicao.getResponseEntityAsString());

        LSGMessage message = new LSGMessage();
        message.setId(resposta.optString("id", null));
        message.setSuccess(resposta.optBoolean("success"));
        message.setProcess(resposta.optString("process", null));
        message.setMessage(resposta.optString("message", null));
        message.setData(resposta.optJSONArray("data"));
        message.setFile(resposta.optString("file", null));

        // An absent success counts as false; the message built above is then discarded.
        if (!resposta.optBoolean("success")) {
            throw new Exception(resposta.optString("message"));
        }
        return message;
    }
}
