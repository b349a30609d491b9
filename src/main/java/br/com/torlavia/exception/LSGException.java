/*
 * Checked exception whose message constructor also writes that message to the system log as a
 * warning.
 */
package br.com.torlavia.exception;

import br.com.torlavia.util.LSGSystemLog;

import java.util.logging.Level;

public class LSGException extends Exception {

    public LSGException() { }

    public LSGException(String message){
        super(message);
        LSGSystemLog.log(message, Level.WARNING);
    }

}
