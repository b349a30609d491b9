/*
 * Checks that LSGPropriedades writes proxy.pass to the file in a changed form while proxy.domain
 * stays as given, that a fresh instance reads back the original text, and that an empty password
 * is written empty.
 */
package br.com.torlavia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.nio.file.*;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** proxy.pass is stored encrypted, read decrypted. */
public class LSGPropriedadesTest {

    @Test
    public void chaveCriptografadaGravaCifradaELeDecifrada() throws Exception {
        // Starts from a properties file with only the proxy entries; the finally block rewrites it
        // so later tests see the same file.
        LSSTestSupport.writeProperties();
        try {
            LSGPropriedades props = new LSGPropriedades();
            props.setPropriedade("proxy.pass", "x");
            props.setPropriedade("proxy.domain", "dominio");
            props.doSalvaPropriedades();
            String cifrada = arquivo().getProperty("proxy.pass");
            assertFalse(cifrada.isEmpty() || cifrada.equals("x"), cifrada);
            assertEquals("dominio", arquivo().getProperty("proxy.domain"));
            // A separate instance must return the value given to the first one.
            assertEquals("x", new LSGPropriedades().getPropriedade("proxy.pass"));

            props.setPropriedade("proxy.pass", "");
            props.doSalvaPropriedades();
            assertEquals("", arquivo().getProperty("proxy.pass"));
        } finally {
            LSSTestSupport.writeProperties();
        }
    }

    private static Properties arquivo() throws Exception {
        Properties lidas = new Properties();
        try (Reader leitor = Files.newBufferedReader(Path.of(LSGPropriedades.PROPERTIES_FILE))) {
            lidas.load(leitor);
        }
        return lidas;
    }
}
