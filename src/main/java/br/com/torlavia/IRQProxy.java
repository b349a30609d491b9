/*
 * Holds the proxy settings read by IRQRequisicaoBase.createClient: an empty host means a direct
 * connection, a port of 0 or less means the scheme's default port, and user, pass and domain
 * become NTCredentials only when the user is non-empty.
 */
package br.com.torlavia;

/**
 * Dados do proxy utilizado pelas requisições
 */
public class IRQProxy {

    private String host = "";
    /**
     * Defaults to 0, which createClient turns into -1 so HttpHost uses the default port.
     */
    private int port;
    private String user = "";
    private String pass = "";
    private String domain = "";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
