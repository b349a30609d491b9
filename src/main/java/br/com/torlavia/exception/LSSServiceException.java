/*
 * Checked exception that carries an integer response code alongside its message. The code is set
 * at construction and can be replaced later through the setter.
 */
package br.com.torlavia.exception;

public class LSSServiceException extends Exception {
    private static final long serialVersionUID = 1L;
    private int responseCode;

    public LSSServiceException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }
    
    public void setResponseCode(int responseCode){
        this.responseCode = responseCode;
    }

    public int getResponseCode(){
        return responseCode;
    }
}
