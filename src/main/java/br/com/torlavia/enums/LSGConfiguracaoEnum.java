/*
 * Holds two fixed configuration strings, a library path and a router address, and exposes each
 * through toString.
 */
package br.com.torlavia.enums;

public enum LSGConfiguracaoEnum {
    URL_LIBRARY("/programas/instaladoresweb/websocketserver/libs/"),
    URL_ROUTER("http://dispatch.example/");
    
    private String name;
    
    private LSGConfiguracaoEnum(String value) {
        this.name = value;
    }

    @Override
    public String toString(){
       return name;
    }
}
