package br.com.torlavia.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Log do sistema (java.util.logging, saída em stderr)
 *
 */
public class LSGSystemLog {

    private static final Logger LOGGER = Logger.getLogger("br.com.torlavia");
    private static final Handler HANDLER = new ConsoleHandler();

    static {
        HANDLER.setFormatter(new SimpleFormatter());
        // Without this, the root logger's console handler would print every message a second time.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(HANDLER);
        // Starts at INFO, so FINE messages (the DEBUG name) are dropped until setLogLevel lowers
        // the level.
        doApplyLevel(Level.INFO);
    }

    /**
     * Registra a mensagem no nível INFO
     *
     * @param mensagem texto a ser registrado
     */
    public static void log(String mensagem) {
        log(mensagem, Level.INFO);
    }

    /**
     * Registra a mensagem no nível informado
     *
     * @param mensagem texto a ser registrado
     * @param nivel nível do log
     */
    public static void log(String mensagem, Level nivel) {
        LOGGER.log(nivel, mensagem);
    }

    /**
     * Define o nível do log. Aceita os nomes do Jetty (ALL, DEBUG, INFO, WARN,
     * OFF) e os do java.util.logging; um nome desconhecido mantém o nível atual.
     *
     * @param nivel nome do nível
     */
    public static void setLogLevel(String nivel) {
        if (nivel == null) {
            return;
        }
        // Case is ignored, so " debug " maps to FINE.
        String nome = nivel.trim().toUpperCase();
        Level level;
        if (nome.equals("DEBUG")) {
            level = Level.FINE;
        } else if (nome.equals("WARN")) {
            level = Level.WARNING;
        } else {
            try {
                level = Level.parse(nome);
            } catch (IllegalArgumentException ex) {
                // Logged before returning, so the current level stays as it was.
                log("Nível de log inválido: " + nivel, Level.WARNING);
                return;
            }
        }
        doApplyLevel(level);
    }

    /**
     * Both need the level because a ConsoleHandler filters at INFO by default. Lowering only the
     * logger would still drop FINE messages.
     */
    private static void doApplyLevel(Level level) {
        LOGGER.setLevel(level);
        HANDLER.setLevel(level);
    }
}
