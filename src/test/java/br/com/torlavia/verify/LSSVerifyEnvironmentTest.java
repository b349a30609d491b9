/*
 * Checks that LSSVerifyEnvironment.verify changes two Windows registry values through reg.exe, and
 * does so only on Windows. Before each test, a symbolic link at %windir%\system32\reg.exe is
 * pointed at the project's stubs/reg.exe, and the file named by REG_STANDIN_FILE is deleted. Each
 * line of that file is a key, a value name and the data, joined by |. verifica fakes os.name
 * around one verify call, and the tests then read the file back.
 */
package br.com.torlavia.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.torlavia.LSSTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Windows set-up through reg.exe (the stubs/ stand-in, under $windir\system32).
 */
public class LSSVerifyEnvironmentTest {

    private static final String ZONA = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Zones\\1|Flags|";
    private static final String EDGE = "HKEY_CURRENT_USER\\Software\\Classes\\Local Settings\\Software\\Microsoft\\Windows\\CurrentVersion"
            + "\\AppContainer\\Storage\\microsoft.microsoftedge_8wekyb3d8bbwe\\MicrosoftEdge\\ExperimentalFeatures|AllowLocalhostLoopback|";

    /**
     * Made absolute because a symbolic link keeps its target as given, and a relative target would
     * resolve from system32.
     */
    private final Path regExe = Path.of(System.getProperty("basedir", "../.."), "stubs", "reg.exe").toAbsolutePath();
    private final Path dados = Path.of(System.getenv("REG_STANDIN_FILE"));
    private final String osName = System.getProperty("os.name");

    @BeforeEach
    public void setUp() throws Exception {
        LSSTestSupport.writeProperties();
        Path link = Path.of(System.getenv("windir") + "\\system32\\reg.exe");
        // createSymbolicLink fails if the link already exists, so the old link is removed first.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, regExe);
        Files.deleteIfExists(dados);
    }

    @AfterEach
    public void tearDown() throws Exception {
        // Restores os.name even when verify threw before verifica could restore it.
        System.setProperty("os.name", osName);
        Files.deleteIfExists(dados);
    }

    private void verifica(String os) {
        System.setProperty("os.name", os);
        new LSSVerifyEnvironment().verify();
        System.setProperty("os.name", osName);
    }

    @Test
    public void noWindowsLimpaFlag16DaIntranetELiberaLoopbackDoEdge() throws Exception {
        // 83 has the 16 bit set (64+16+2+1), so clearing that bit gives 67.
        Files.write(dados, List.of(ZONA + 83, EDGE + 0));
        verifica("Windows 10");
        // Compared as sets, so the order in which lines are written does not matter.
        assertEquals(Set.of(ZONA + 67, EDGE + 1), Set.copyOf(Files.readAllLines(dados)));
        // already set: nothing more is written
        long antes = Files.getLastModifiedTime(dados).toMillis();
        // Moving the timestamp back ten seconds makes any rewrite visible, even with coarse file
        // timestamps.
        Files.setLastModifiedTime(dados, FileTime.fromMillis(antes - 10000));
        verifica("Windows 10");
        assertEquals(antes - 10000, Files.getLastModifiedTime(dados).toMillis());
    }

    @Test
    public void semValoresOuForaDoWindowsNadaEEscrito() throws Exception {
        verifica("Windows 10");
        assertFalse(Files.exists(dados));

        Files.write(dados, List.of(ZONA + 83, EDGE + 0));
        verifica("Linux");
        assertEquals(List.of(ZONA + 83, EDGE + 0), Files.readAllLines(dados));
    }
}
