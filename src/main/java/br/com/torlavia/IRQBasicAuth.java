/*
 * Holds the user and password for a request's Basic header; both start empty, and doRequest adds
 * the header only once the user is non-empty.
 */
package br.com.torlavia;

/**
 * Credenciais da autenticação Basic enviadas nas requisições
 */
public class IRQBasicAuth {

    private String usuario = "";
    private String senha = "";

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }
}
