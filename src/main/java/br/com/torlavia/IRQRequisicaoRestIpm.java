package br.com.torlavia;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Requisição POST (campos de formulário) a um serviço do endereço configurado
 */
public class IRQRequisicaoRestIpm extends IRQRequisicaoBase {

    private String servico;

    public void setServico(String servico) {
        this.servico = servico;
    }

    @Override
    protected HttpRequestBase createRequest() {
        return createPostForm(getUrl() + "/" + servico);
    }
}
