/*
 * Checks how LSSComponentInfo.getStatus rates an offered build against the version of the jar in
 * ./componentes, comparing the dotted parts as numbers.
 */
package br.com.torlavia.component;

import static br.com.torlavia.component.LSSComponentInfo.STATUS_ATUALIZADO;
import static br.com.torlavia.component.LSSComponentInfo.STATUS_DESATUALIZADO;
import static br.com.torlavia.component.LSSComponentInfo.STATUS_NAO_INSTALADO;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torlavia.LSSTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The offered build against the jar installed in ./componentes.
 */
public class LSSComponentInfoTest {

    private static final File JAR = new File("componentes/tstversao.jar");

    @AfterEach
    public void tearDown() throws Exception {
        Files.deleteIfExists(JAR.toPath());
        LSSTestSupport.writeProperties();
    }

    /**
     * Offers the given build for the component TstVersao, whose installed jar in this test is
     * componentes/tstversao.jar.
     */
    private static int status(String build) {
        LSSComponentInfo componente = new LSSComponentInfo();
        componente.setNome("TstVersao");
        componente.setBuild(build);
        return componente.getStatus();
    }

    @Test
    public void statusComparaAsVersoesParteAParteComOJarInstalado() throws Exception {
        LSSTestSupport.writeProperties();
        // No jar exists yet, so any offered build counts as not installed.
        assertEquals(STATUS_NAO_INSTALADO, status("1.0"));

        LSSTestSupport.makeComponentJar(JAR, "1.9", false, "tst.Vazio", "package tst; public class Vazio {}");
        // 1.10 is newer than 1.9 because the parts compare as numbers, 10 > 9, not as text.
        assertEquals(STATUS_DESATUALIZADO, status("1.10"));
        assertEquals(STATUS_ATUALIZADO, status("1.9"));
        // An offer older than the installed build still counts as up to date.
        assertEquals(STATUS_ATUALIZADO, status("1.8"));
        // a part the installed build lacks counts as 0
        assertEquals(STATUS_DESATUALIZADO, status("1.9.1"));
        // the first differing part decides: 0 < 1, whatever follows
        assertEquals(STATUS_ATUALIZADO, status("0.10"));
    }
}
