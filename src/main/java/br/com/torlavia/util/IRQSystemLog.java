package br.com.torlavia.util;

/**
 * Log do sistema (repassa para LSGSystemLog)
 *
 */
public class IRQSystemLog {

    /**
     * Registra a mensagem no nível INFO
     *
     * @param mensagem texto a ser registrado
     */
    public static void log(String mensagem) {
        LSGSystemLog.log(mensagem);
    }
}
