package br.com.torlavia;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Requisição POST, com os parâmetros como campos de formulário
 */
public class IRQRequisicaoDownload extends IRQRequisicaoBase {

    @Override
    protected HttpRequestBase createRequest() {
        // Parameters go in the form body, so none appear in the URL.
        return createPostForm(getUrl());
    }
}
