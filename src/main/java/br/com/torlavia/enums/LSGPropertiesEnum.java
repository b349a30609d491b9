/*
 * Names the properties file and the keys read from or written to it, covering update, address, log
 * level and proxy settings. toString yields the raw file name or key text.
 */
package br.com.torlavia.enums;

public enum LSGPropertiesEnum {
    PROPERTIES_NAME("websocketserver.properties"),
    LAST_UPDATE("last.update"),
    GERAL_ENDERECO("geral.endereco"),
    LOG_LEVEL("level.log"),
    PROXY_AUTO("proxy.auto"),
    HOST_PROXY("proxy.host"),
    PORTA_PROXY("proxy.port"),
    USER_PROXY("proxy.user"),
    PASS_PROXY("proxy.pass"),
    DOMAIN_PROXY("proxy.domain"),
    SERVER_UPDATE_REP("server.updaterep"),
    SERVER_UPDATE_HOST("server.updatehost");
    
    
    private String name;
    
    private LSGPropertiesEnum(String value) {
        this.name = value;
    }

    @Override
    public String toString(){
       return name;
    }
}
