/*
 * Loads websocketserver.properties from the working directory into a Properties object at
 * construction, creating an empty file first if none exists. getPropriedade and setPropriedade
 * encrypt and decrypt values for names registered as encrypted, the proxy password by default,
 * using LSGCriptografia with a fixed key. This keeps those entries encrypted both in memory and on
 * disk. doSalvaPropriedades writes the whole set back to the same path, and each instance reads
 * the file once, so it sees only changes saved before it was built.
 */
package br.com.torlavia;

import br.com.torlavia.util.LSGGenericUtils;
import br.com.torlavia.util.LSGSystemLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Está classe faz o carregamento e manutenção do arquivo de propriedades do
 * sistema
 *
 */
public class LSGPropriedades {

    /**
     * The same key is used for every encrypted entry; changing it means values already saved would
     * no longer decrypt to their original text.
     */
    private static final String CHAVE_PROPRIEDADES = "<PROPERTIES_KEY_PLACEHOLDER>";

    /**
     * Resolved against the process working directory by getPathArquivoPropriedades.
     */
    public static final String PROPERTIES_FILE = "websocketserver.properties";
    
    public static final String GERAL_ENDERECO = "geral.endereco";
    public static final String PROXY_AUTO = "proxy.auto";
    public static final String PROXY_HOST = "proxy.host";
    public static final String PROXY_PORT = "proxy.port";
    public static final String PROXY_USER = "proxy.user";
    public static final String PROXY_PASS = "proxy.pass";
    
    /**
     * Names whose values are stored encrypted, matched by exact string equality.
     */
    private ArrayList<String> propriedadesCriptografadas;

    /**
     * Holds raw stored text; encrypted entries stay encrypted here, and only getPropriedade
     * decrypts them.
     */
    Properties propriedades;

    public LSGPropriedades() {
        // Loading runs before the encrypted-name list exists, which works because loading never
        // consults it.
        doLoadPropriedades();
        doCriaPropriedadesCriptografadas();
    }
    
    private void doCriaPropriedadesCriptografadas(){
        propriedadesCriptografadas = new ArrayList<>();
        addPropriedadeCripto(PROXY_PASS);
    }
    
    public void addPropriedadeCripto(String name){
        propriedadesCriptografadas.add(name);
    }
    
    private boolean isPropriedadeCriptografada(String nome){
        for(String prop:propriedadesCriptografadas){
            if(prop.equals(nome)){
                return true;
            }
        }
        
        return false;
    }

    private String getPathArquivoPropriedades() {
        return "." + LSGGenericUtils.getSeparador() + PROPERTIES_FILE;
    }

    private void doLoadPropriedades() {
        propriedades = new Properties();
        String path = getPathArquivoPropriedades();
        File fileProp = new File(path);

        if (!fileProp.exists()) {
            //se o arquivo de propriedades não existir, cria um vazio
            try {
                // If creation fails, opening the file below also fails and is only logged, leaving
                // the set empty.
                fileProp.createNewFile();
            } catch (IOException ex) {
                LSGSystemLog.log("Não foi possível criar o arquivo de propriedades. " + ex.getMessage(), Level.WARNING);
                ex.printStackTrace();
            }
        }

        try (FileInputStream fileIS = new FileInputStream(path)) {
            // If load throws, the properties stay empty or partly loaded.
            propriedades.load(fileIS);
        } catch (Exception ex) {
            LSGSystemLog.log("Não foi possível carregar o arquivo de propriedades. " + ex.getMessage(), Level.WARNING);
            ex.printStackTrace();
        }
    }

    public HashMap<String, String> getAllPropriedades() {
        HashMap<String, String> hashProp = new HashMap<>();
        // Each value goes through getPropriedade, so encrypted entries come back decrypted.
        for (Object key : propriedades.keySet()) {
            hashProp.put(key.toString(), getPropriedade(key.toString()));
        }

        return hashProp;
    }

    public void doSalvaPropriedades() throws FileNotFoundException, IOException {
        // Writes encrypted values as stored.
        try (FileOutputStream fileOS = new FileOutputStream(getPathArquivoPropriedades())) {
            propriedades.store(fileOS, null);
        }
    }

    public void setPropriedade(String nome, String valor) {
        if (isPropriedadeCriptografada(nome)) { //se for uma chave precisa ser encriptografada
            try {
                // Empty values are stored unencrypted; if encryption throws, the value given is
                // stored as passed in.
                if (!valor.equals("")) {
                    valor = LSGCriptografia.doCriptografaChave(valor, CHAVE_PROPRIEDADES);
                }
            } catch (Exception ex) {
                LSGSystemLog.log("Não foi possível criptografar o valor. " + ex.getMessage(), Level.WARNING);
            }
        }
        propriedades.setProperty(nome, valor);
    }

    public void removePropriedade(String nome) {
        propriedades.remove(nome);
    }

    public String getPropriedade(String nome) {
        // A missing name gives an empty string; an empty encrypted value skips decryption, and if
        // decryption throws, the stored text is returned.
        if (propriedades.containsKey(nome)) {
            String valor = propriedades.getProperty(nome);

            if (isPropriedadeCriptografada(nome)) { //se for uma chave precisa ser descriptografada
                try {
                    if (!valor.equals("")) {
                        valor = LSGCriptografia.doDescriptografaChave(valor, CHAVE_PROPRIEDADES);
                    }
                } catch (Exception ex) {
                    LSGSystemLog.log("Não foi possível criptografar o valor. " + ex.getMessage(), Level.WARNING);
                }
            }
            return valor;
        }
        return "";
    }
}
