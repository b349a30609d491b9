/*
 * Maps each session attribute to the string key it is stored under. toString returns that key, so
 * callers can pass a constant wherever an attribute name string is expected.
 */
package br.com.torlavia.enums;

public enum LSGAtributosEnum {
    SESSION_NAME("webSocketLocalSessionName"),
    SESSION_ID("webSocketLocalSessionId"),
    DEBUG_NAME("webSocketLocalDebugName"),
    DEBUG("webSocketLocalDebug"),
    TOKEN("webSocketLocalToken"),
    TOKEN_AUTENTICADO("webSocketLocalTokenAutenticado"),
    START_TIME("webSocketLocalStartTime"),
    DADOS_CRIPTO("webSocketLocalCriptografia"),
    ENDERECO("webSocketLocalEndereco"),
    FILE_MAX_SIZE("webSocketLocalFileMaxSize");
    
    private String name;
    
    private LSGAtributosEnum(String value) {
        this.name = value;
    }

    @Override
    public String toString(){
       return name;
    } 
}
