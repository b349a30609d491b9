/*
 * Shows an undecorated, centered Swing window with a title, an optional subtitle, a percentage
 * progress bar and an optional cancel button. setSubTitle and setCancelActionListener must be
 * called before doInit, because the frame builds its components and height from them then. Later
 * progress, text and subtitle updates change the already created components, and doFinalize
 * disposes the window.
 */
package br.com.torlavia;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Classe para gerenciamento de uma progressBar para o usuário acompanhar o
 * andamento da execução.
 *
 */
public class LSGProgressBar {

    /**
     * An empty string means no subtitle row is added to the frame.
     */
    private String subTitle = "";
    private ActionListener cancelActionListener;
    private JFrame frame;
    private JLabel labelTitle;
    private JLabel labelSubTitle;
    private JProgressBar progressBar;
    private JButton cancelButton;    

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setCancelActionListener(ActionListener cancelActionListener) {
        this.cancelActionListener = cancelActionListener;
    }
    
    /**
     * Created with range 0 to 100, starting at 0, with its text painted on the bar.
     */
    private JProgressBar getProgressBar(){
        if(progressBar == null){
            progressBar = new JProgressBar();
            progressBar.setValue(0);
            progressBar.setMaximum(100);
            progressBar.setStringPainted(true);
            progressBar.setPreferredSize(new Dimension(350, 30));
        }
        return progressBar;
    }
    
    private JLabel getLabelTitle(){
        if(labelTitle == null){
            labelTitle = new JLabel("IPM - Serviços Locais", SwingConstants.CENTER);
            labelTitle.setFont(new Font("", Font.BOLD, 12));
            labelTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
            labelTitle.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        }
        return labelTitle;
    }
    
    private JLabel getLabelSubTitle(){
        if(labelSubTitle == null){
            labelSubTitle = new JLabel(getSubTitle(), SwingConstants.CENTER);
            labelSubTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
            labelSubTitle.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        }
        return labelSubTitle;
    }
    
    /**
     * Returns null while no cancel listener is set; getSizeFrame and doCreateFrameProgressBar rely
     * on that to leave the button out.
     */
    private JButton getCancelButton(){
        if((cancelButton == null) && (cancelActionListener != null)){
            cancelButton = new JButton("Cancelar");
            cancelButton.setPreferredSize(new Dimension(80, 25));
            cancelButton.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            cancelButton.addActionListener(cancelActionListener);
        }
        return cancelButton;
    }
    
    /**
     * Height in pixels: 65 base, plus 15 for a subtitle, plus 25 for a cancel button; for example,
     * both give 105.
     */
    private int getSizeFrame(){
        int size = 65;
        if(!getSubTitle().equals("")){
            size += 15;
        }
        
        if(getCancelButton() != null){
            size += 25;
        }
        
        return size;
    }
    
    private void doCreateFrameProgressBar(){
        frame = new JFrame();
        // Closing this window ends the whole JVM, not only the dialog.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setUndecorated(true);
        // BoxLayout on PAGE_AXIS stacks title, subtitle, bar and button vertically in the order
        // added.
        frame.setLayout(new BoxLayout(frame.getContentPane(),BoxLayout.PAGE_AXIS));

        frame.getContentPane().add(getLabelTitle());        
        if(!getSubTitle().equals("")){
            frame.getContentPane().add(getLabelSubTitle());
        }
        
        JPanel progressPanel = new JPanel();
        progressPanel.add(getProgressBar());
        frame.add(progressPanel);
        
        if(cancelActionListener != null){
            JPanel cancelButtonPanel = new JPanel();
            cancelButtonPanel.add(getCancelButton());
            frame.add(cancelButtonPanel);
        }

        // pack lays out the components first; setSize then forces a width of 400 and the height
        // from getSizeFrame, replacing pack's size.
        frame.pack();
        frame.setSize(400, getSizeFrame());
        // A null reference centers the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);                
    }
    
    public void doInit(){
        doCreateFrameProgressBar();
    }
    
    /**
     * Requires doInit first, because progressBar only exists once the frame is built. The raw
     * value goes to the bar, whose model keeps it within 0 to 100, while the text is clamped
     * separately: 150 shows "100%" and -5 shows "0%".
     */
    public void setCurrentProgress(int progress) {
        progressBar.setValue(progress);
        if(progress > 100){
            progress = 100;
        }
        else if(progress < 0){
            progress = 0;
        }
        progressBar.setString(progress + "%");
    }
    
    public void setProgressText(String text) {
        // This text stays until the next setCurrentProgress call replaces it with a percentage.
        progressBar.setString(text);
    }
    
    public void setCurrentSubTitle(String subTitle){
        // Has no effect when the frame was built without a subtitle, since the label is then never
        // created.
        if(labelSubTitle != null){            
            labelSubTitle.setText(subTitle);
        }
    }

    public void doFinalize() {
        // Does nothing if doInit never ran; the disposed frame reference is kept.
        if (frame != null) {
            frame.dispose();
        }
    }
}
