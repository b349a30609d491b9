/*
 * Sends the parameters, including the debug pair, in the query string of a GET.
 */
package br.com.torlavia;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

/**
 * Requisição GET, com os parâmetros na query string
 */
public class IRQRequisicaoGet extends IRQRequisicaoBase {

    @Override
    protected HttpRequestBase createRequest() throws Exception {
        URIBuilder uri = new URIBuilder(getUrl());
        // Appends to any query already in the url: ?a=1 plus b=2 gives ?a=1&b=2.
        uri.addParameters(getParametrosRequisicao());
        return new HttpGet(uri.build());
    }
}
