/*
 * Drives the Swing pieces a component uses: LSGWindow header, buttons and help icon, an
 * LSGNotificacao shown through SimpleManager, and LSGProgressBar with its percent limits and
 * cancel button. Components are found by walking container trees with a predicate, and clicks that
 * open modal dialogs are delivered from a daemon thread so the test thread stays free to close the
 * dialog.
 */
package br.com.torlavia;

import static org.junit.jupiter.api.Assertions.*;

import com.notification.manager.SimpleManager;
import com.theme.ThemePackagePresets;
import com.utils.Time;

import java.awt.*;
import java.awt.event.*;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.*;

import org.junit.jupiter.api.*;

/** The UI library a component calls. */
public class LSGWindowTest {

    @BeforeEach
    public void setUp() throws Exception {
        LSSTestSupport.writeProperties();
    }

    @Test
    public void janelaMostraCabecalhoBotoesExecutamAcoesEAjudaAbreDialogo() throws Exception {
        // Collects one letter per action, so a single string shows both which actions ran and in
        // what order.
        var acoes = new StringBuffer();
        LSGWindow janela = new LSGWindow("Título", 400, 300);
        janela.setTextoAjuda("Ajuda");
        janela.setOnConfirmar(() -> acoes.append("C"));
        janela.setOnLimpar(() -> acoes.append("L"));
        janela.setOnFechar(() -> acoes.append("F"));
        janela.doCriaJanela();
        janela.setVisible(true);
        JFrame frame = janela.getFrameView();
        try {
            assertNotNull(find(frame, texto("Título")));
            for (String nome : new String[] {LSGWindow.BUTTON_CONFIRMAR, LSGWindow.BUTTON_LIMPAR, LSGWindow.BUTTON_FECHAR}) {
                ((AbstractButton) find(frame, c -> nome.equals(c.getName()))).doClick();
            }
            // Buttons were clicked confirm, clear, close, so CLF means each ran its own action
            // once, in that order.
            assertEquals("CLF", acoes.toString());

            clica((JComponent) find(frame, c -> "labelAjuda".equals(c.getName())));
            // Waits up to 10 s for the help dialog, disposes it and returns its message, which
            // must be the help text set above.
            assertEquals("Ajuda", LSSTestSupport.closeDialog(10000));
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void notificacaoEnvolveTextoEmHtmlECliqueExecutaOnClick() throws Exception {
        LSGNotificacao nota = new LSGNotificacao.CustomBuilder()
                .buildNotification(ThemePackagePresets.cleanLight(), "Título", "Texto");
        AtomicInteger cliques = new AtomicInteger();
        nota.setOnClick(cliques::incrementAndGet);
        // The plain subtitle comes back wrapped in html tags; the window search below relies on
        // that exact text.
        assertEquals("<html>Texto</html>", nota.getSubtitle());

        new SimpleManager().addNotification(nota, Time.infinite());
        Window janela = Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JWindow && find(w, texto("<html>Texto</html>")) != null).findFirst().get();
        // The click goes to the first content component's mouse listeners; join waits up to 10 s
        // for that thread before the count is checked.
        clica((JComponent) ((JWindow) janela).getContentPane().getComponent(0)).join(10000);
        assertEquals(1, cliques.get());
        janela.dispose();
    }

    @Test
    public void barraDeProgressoLimitaPercentualECancelarExecutaListener() throws Exception {
        AtomicInteger cancelar = new AtomicInteger();
        LSGProgressBar barra = new LSGProgressBar();
        barra.setSubTitle("Baixando");
        barra.setCancelActionListener(e -> cancelar.incrementAndGet());
        barra.doInit();
        Frame frame = Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && find(f, texto("Baixando")) != null).findFirst().get();
        JProgressBar progresso = (JProgressBar) find(frame, c -> c instanceof JProgressBar);
        barra.setCurrentProgress(150);
        // 150 is limited to 100% and, below, -5 to 0%.
        assertEquals("100%", progresso.getString());
        barra.setCurrentProgress(-5);
        assertEquals("0%", progresso.getString());
        ((AbstractButton) find(frame, c -> c instanceof AbstractButton && "Cancelar".equals(((AbstractButton) c).getText()))).doClick();
        assertEquals(1, cancelar.get());
        barra.doFinalize();
        // doFinalize must dispose the frame, not only hide it.
        assertFalse(frame.isDisplayable());
    }

    // from another thread: the help icon opens a modal dialog
    private static Thread clica(JComponent alvo) {
        // Calls each mouse listener directly with a synthetic single click instead of posting an
        // event, and returns the thread so callers can join it.
        MouseEvent clique = new MouseEvent(alvo, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);
        return LSSTestSupport.startDaemon(() -> {
            for (MouseListener ouvinte : alvo.getMouseListeners()) {
                ouvinte.mouseClicked(clique);
            }
            return null;
        });
    }

    private static Predicate<Component> texto(String texto) {
        return c -> c instanceof JLabel && texto.equals(((JLabel) c).getText());
    }

    private static Component find(Container pai, Predicate<Component> filtro) {
        for (Component filho : pai.getComponents()) {
            // Depth-first: a matching child wins, otherwise its subtree is searched; the first hit
            // in component order is returned, or null when none matches.
            Component achado = filtro.test(filho) ? filho : filho instanceof Container ? find((Container) filho, filtro) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }
}
