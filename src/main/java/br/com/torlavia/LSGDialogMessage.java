package br.com.torlavia;

import br.com.torlavia.util.LSGSystemLog;

import java.awt.Desktop;
import java.util.logging.Level;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Mensagens exibidas ao usuario em caixas de dialogo
 */
public class LSGDialogMessage {

    private static final String TITULO = "Serviços Locais";

    public static void showMessage(String message) {
        JOptionPane.showMessageDialog(null, message, TITULO, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Exibe a mensagem em HTML; os links sao abertos no navegador
     */
    public static void showHtmlMessage(String message) {
        // message is inserted into the HTML as given, so plain text with "<" or "&" must be
        // escaped by the caller.
        JEditorPane pane = new JEditorPane("text/html", "<html><body>" + message + "</body></html>");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.addHyperlinkListener(event -> {
            // Only clicks open the browser; hover enter and exit events are ignored.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    Desktop.getDesktop().browse(event.getURL().toURI());
                } catch (Exception ex) {
                    LSGSystemLog.log("Não foi possível abrir o endereço: " + event.getURL(), Level.WARNING);
                }
            }
        });
        JOptionPane.showMessageDialog(null, pane, TITULO, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Pergunta ao usuario; retorna a opcao escolhida como no JOptionPane (0 para sim)
     */
    public static int showConfirmMessage(String message) {
        // Closing the dialog returns -1 (CLOSED_OPTION), distinct from yes 0 and no 1.
        return JOptionPane.showConfirmDialog(null, message, TITULO, JOptionPane.YES_NO_OPTION);
    }
}
