/*
 * Builds a desktop pop-up notification on top of the notification library's TextNotification. The
 * nested builder applies the window theme from the theme package, a fixed text theme, opacity,
 * size, close-on-click, and the title and subtitle passed as the first two arguments. The
 * constructor detaches the stock title and subtitle components and rebuilds the layout: a logo on
 * the left, a title row with a close icon, and an HTML body label. When the library reports the
 * "clicked" action, an optional callback set with setOnClick runs, and the theme setters also
 * style the replacement labels.
 */
package br.com.torlavia;

import com.notification.Notification;
import com.notification.NotificationBuilder;
import com.notification.NotificationListener;
import com.notification.types.TextNotification;
import com.theme.TextTheme;
import com.theme.ThemePackage;
import com.theme.WindowTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class LSGNotificacao extends TextNotification {
    private JLabel m_iconLabel;
    private JLabel m_texto;
    private JLabel close_button;
    /**
     * Optional click callback; while it is null, a click only does what the library itself does.
     */
    private Runnable onClick;

    public static class CustomBuilder implements NotificationBuilder<LSGNotificacao> {

        @Override
        public LSGNotificacao buildNotification(ThemePackage pack, Object... args) {
            // args[0] and args[1] must be Strings; fewer than two arguments throws
            // ArrayIndexOutOfBoundsException, and a non-String throws ClassCastException.
            LSGNotificacao note = new LSGNotificacao();
            note.setWindowTheme(pack.getTheme(WindowTheme.class));
            // The package's own text theme is not used here; fonts and colors always come from
            // getTemaTextoNotificacao.
            note.setTextTheme(getTemaTextoNotificacao());

            note.setOpacity(0.9d);
            note.setTitle((String) args[0]);
            note.setSubtitle((String) args[1]);
            note.setSize(420, 110);
            note.setCloseOnClick(true);

            return note;
        }
    }

    public LSGNotificacao() {
        // Both stock components are detached so the layout below can place them; m_titleLabel is
        // added back inside titlePanel, while m_subtitleArea is replaced by m_texto.
        removeComponent(m_titleLabel);
        removeComponent(m_subtitleArea);

        // createIcon returns null when the resource is missing, which leaves a label with no
        // image.
        m_iconLabel = new JLabel(createIcon("/resources/logo-ipm.png", 100, 100));
        m_iconLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 10));

        m_texto = new JLabel();
        m_texto.setVerticalAlignment(JLabel.TOP);
        m_texto.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        close_button = new JLabel(createIcon("/resources/fechar.png",25, 25));
        close_button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // The close icon hides the notification directly, apart from the "clicked" action handled
        // in doConfiguraEvento.
        close_button.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                hide();
            }
        });

        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.add(m_titleLabel, BorderLayout.WEST);
        titlePanel.add(close_button, BorderLayout.EAST);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(10, 0, 0, 0));
        panel.add(titlePanel, BorderLayout.NORTH);
        panel.add(m_texto, BorderLayout.CENTER);

        addComponent(m_iconLabel, BorderLayout.WEST);
        addComponent(panel, BorderLayout.CENTER);
        
        // Called from the constructor, so every instance has the click listener before any
        // callback is set.
        doConfiguraEvento();
    }

    public void doConfiguraEvento(){
        addNotificationListener(new NotificationListener() {

            @Override
            public void actionCompleted(Notification notification, String action) {
                // Only the "clicked" action runs the callback; every other action name is ignored.
                if (action.equals("clicked")) {
                    if (onClick != null) {
                        onClick.run();
                    }
                }
            }
        });
    }

    /**
     * The listener reads this field when the click arrives, so it may be set at any time after
     * construction, and the latest value wins.
     */
    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    @Override
    protected void setPanel(JPanel panel) {
        super.setPanel(panel);
        // Runs after the superclass stores the panel, replacing its border with 3 px padding on
        // top, left and bottom and 5 px on the right.
        panel.setBorder(new EmptyBorder(3, 3, 3, 5));
    }

    /**
     * Resolves the resource against the classpath (a leading slash starts from the root) and
     * scales it smoothly to w by h; when it is not found, it prints the path to stderr and returns
     * null.
     */
    public static ImageIcon createIcon(String path, int w, int h) {
        URL imgURL = LSGNotificacao.class.getResource(path);

        if (imgURL != null) {
            return new ImageIcon(new ImageIcon(imgURL).getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    @Override
    public void setTextTheme(final TextTheme theme) {
        super.setTextTheme(theme);
        // m_texto stands in for the subtitle area, so it needs the subtitle font and color applied
        // here.
        m_titleLabel.setFont(theme.title);
        m_titleLabel.setForeground(theme.titleColor);

        m_texto.setFont(theme.subtitle);
        m_texto.setForeground(theme.subtitleColor);
    }

    @Override
    public void setWindowTheme(WindowTheme theme) {
        super.setWindowTheme(theme);
        // This overwrites the title and body colors from setTextTheme only if it runs later; the
        // builder calls setWindowTheme first, so the text-theme colors win.
        m_titleLabel.setForeground(theme.foreground);
        m_titleLabel.setBackground(theme.background);

        m_texto.setForeground(theme.foreground);
        m_texto.setBackground(theme.background);
    }

    @Override
    public void setSubtitle(final String subtitle) {
        // Text is wrapped only when it neither starts with <html> nor ends with </html>; for
        // example, "Done" becomes "<html>Done</html>", so JLabel renders it as HTML.
        if (!subtitle.startsWith("<html>") && !subtitle.endsWith("</html>")) {
            m_texto.setText("<html>" + subtitle + "</html>");
        } else {
            m_texto.setText(subtitle);
        }
    }

    @Override
    public String getSubtitle() {
        // Returns the label text, including any HTML wrapper added by setSubtitle.
        return m_texto.getText();
    }

    /**
     * Fixed theme: bold 16 pt black title and plain 14 pt body in RGB(117,101,101); if OpenSans is
     * not installed, AWT substitutes a default font.
     */
    private static TextTheme getTemaTextoNotificacao() {
        TextTheme text = new TextTheme();
        text.title = new Font("OpenSans", Font.BOLD, 16);
        text.subtitle = new Font("OpenSans", Font.PLAIN, 14);
        text.titleColor = new Color(0, 0, 0);
        text.subtitleColor = new Color(117, 101, 101);
        return text;
    }
}
