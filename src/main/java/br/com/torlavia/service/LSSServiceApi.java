package br.com.torlavia.service;

import br.com.torlavia.LSGPrincipal;
import br.com.torlavia.message.LSGMessageService;
import br.com.torlavia.message.LSSMessageQueue;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servico da API: executa a mensagem do campo "mensagem" como pelo WebSocket,
 * respondendo na propria requisicao
 */
public class LSSServiceApi extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String mensagem = request.getParameter("mensagem");
        // An empty value passes this check and fails in the JSON parse below.
        if (mensagem == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parâmetro mensagem não informado.");
            return;
        }
        // Executa a mensagem na thread da requisicao, com retorno pelo servico
        LSGPrincipal principal = new LSGPrincipal();
        principal.setService(new LSGMessageService(principal, request, response));
        // Set before run so the content type is in place before any output is written.
        response.setContentType("application/json; charset=UTF-8");
        new LSSMessageQueue(principal, doPreparaMensagem(new JSONObject(mensagem))).run();
    }

    /**
     * Hook for subclasses to change the message before it runs; the base returns it unchanged.
     */
    protected JSONObject doPreparaMensagem(JSONObject mensagem) {
        return mensagem;
    }
}
