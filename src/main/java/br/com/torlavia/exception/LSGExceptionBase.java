/*
 * Abstract base for exceptions identified by an integer code, whose subclasses map each code to
 * its text.
 */
package br.com.torlavia.exception;

import br.com.torlavia.util.LSGSystemLog;

import java.util.logging.Level;

public abstract class LSGExceptionBase extends LSGException {
    private int code;
    private String errorMessage = "";
    
    public LSGExceptionBase(int code) {
        this.code = code;
    }

    public LSGExceptionBase(int code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }
    
    public int getCode(){
        return code;
    }
    
    public String getErrorMessage(){
        return errorMessage;
    }
    
    public abstract String getMessage(int code);
    
    /**
     * Uses the coded text and appends the extra error message after " - " when both are non-empty.
     * With no coded text, it falls back to the error message and then to the superclass message.
     * Each call logs the resulting text.
     */
    @Override
    public String getMessage() {
        String mensagem = getMessage(getCode());
        
        if (mensagem.equals("")) {
            mensagem = getErrorMessage();
            if (mensagem.equals("")) {
                mensagem = super.getMessage();
            }
        } else if (!getErrorMessage().equals("")) {
            mensagem = mensagem + " - " + getErrorMessage();
        }
        
        LSGSystemLog.log(mensagem, Level.WARNING);
        return mensagem;
    }
}
