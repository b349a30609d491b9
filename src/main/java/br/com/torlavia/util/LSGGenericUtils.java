package br.com.torlavia.util;

import java.io.File;

/**
 * Utilitários gerais
 *
 */
public class LSGGenericUtils {

    private static final String TEMP_DIR = "temp";
    private static final String USER_DATA_DIR = ".websocketserver";

    /**
     * Retorna o separador de diretórios do sistema
     *
     * @return String
     */
    public static String getSeparador() {
        return File.separator;
    }

    /**
     * Verifica se o sistema operacional é Windows
     *
     * @return boolean
     */
    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase().contains("windows");
    }

    /**
     * Retorna o diretório temporário do programa (./temp), criando-o quando
     * não existir
     *
     * @return File
     */
    public static File getTempDir() {
        // Relative to the working directory, so the folder depends on where the program was
        // started.
        File dir = new File("." + getSeparador() + TEMP_DIR);
        if (!dir.exists()) {
            // If creation fails the File is still returned; the error appears when it is first
            // used.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Retorna o diretório de dados do usuário para o componente, criando-o
     * quando não existir
     *
     * @param componente nome do componente
     * @return File
     */
    public static File getDirIpmUserAppData(String componente) {
        File dir = new File(System.getProperty("user.home"), USER_DATA_DIR);
        if (componente != null && !componente.isEmpty()) {
            // A null or empty componente gives the shared base folder itself.
            dir = new File(dir, componente);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
