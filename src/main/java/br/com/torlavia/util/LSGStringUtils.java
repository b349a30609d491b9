package br.com.torlavia.util;

/**
 * Utilitários de texto
 *
 */
public class LSGStringUtils {

    /**
     * Converte o texto em boolean
     *
     * @param valor texto ("true" ou "1")
     * @return true para "true" (sem diferenciar maiúsculas) ou "1"
     */
    public static boolean getBoolean(String valor) {
        if (valor == null) {
            return false;
        }
        // Surrounding spaces are dropped, so " TRUE " gives true, while "yes" or "2" give false.
        String texto = valor.trim();
        return texto.equalsIgnoreCase("true") || texto.equals("1");
    }
}
