/*
 * Signals a failed update, and its constructor acts immediately: it shows an HTML dialog with the
 * wrapped message, logs it at SEVERE and clears the update-in-progress flag. Creating one
 * therefore reports the failure to the user even if it is never thrown.
 */
package br.com.torlavia.update;

import br.com.torlavia.LSGDialogMessage;
import br.com.torlavia.util.LSGSystemLog;

import java.util.logging.Level;

public class LSSUpdateException extends Exception {

    public LSSUpdateException(String message) {
        super(message);
        LSGDialogMessage.showHtmlMessage(parseMessage(message));
        LSGSystemLog.log(message, Level.SEVERE);
        LSSUpdate.setUpdateInProgress(false);
    }

    /**
     * Puts the raw message in parentheses between fixed sentences; for example, "timeout" produces
     * "...dos arquivos (timeout).<br>Tente...".
     */
    public static String parseMessage(String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("Não foi possível realizar a atualização dos arquivos");
        sb.append(new StringBuilder(" (").append(message).append(").").toString());
        sb.append("<br>Tente reiniciar a aplicação e realizar a atualização novamente");
        sb.append("<br>Caso o problema continue <a href=\"http://wiki.example/pdi_index.php?sissigla=EST&concodigo=1076\">clique aqui</a> para obter ajuda.");
        return sb.toString();
    }

}
