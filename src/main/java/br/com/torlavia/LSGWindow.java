/*
 * Builds an undecorated, always-on-top Swing frame of fixed size, with a grey title bar across the
 * top 40 pixels and a grey button bar across the bottom 40. Callers set the flags, actions, title,
 * size and help text first, then call doCriaJanela, which creates the frame and then both panels.
 * getFrameView, getComponentFrameView, addElementoView and setVisible all work on that frame, so
 * they need doCriaJanela to have run. The frame has no layout manager, so anything added later
 * must carry its own bounds.
 */
package br.com.torlavia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LSGWindow {

	/**
	 * Set as component names on the confirm, clear and close buttons.
	 */
	public static final String BUTTON_CONFIRMAR = "buttonConfirmar";
	public static final String BUTTON_LIMPAR = "buttonLimpar";
	public static final String BUTTON_FECHAR = "buttonFechar";

	//Elemento da tela
	private JFrame frameView;

	//Atributos necessarios para criacao da tela
	
	//Cria os botoes padrao
	private boolean addButtonConfirmar = true;
	private boolean addButtonLimpar = true;
	private boolean addButtonFechar = true;
	/**
	 * The help label also needs a non-empty textoAjuda, so with the default empty text it is
	 * skipped even when this flag is true.
	 */
	private boolean addButtonAjuda = true;

	//Acoes
	private Runnable onConfirmar;
	/**
	 * Read while building: a null action leaves its button with no listener, so clicking it does
	 * nothing.
	 */
	private Runnable onLimpar;
	private Runnable onFechar;

	//Dados de exibicao
	private String titulo;
	private int width;
	/**
	 * Used as the frame height and to place the bottom bar at heigth - 40.
	 */
	private int heigth;

	/**
	 * Must not be null, because doCriaBotaoAjuda calls equals on it; empty hides the help label.
	 */
	private String textoAjuda = "";

	public LSGWindow(String titulo, int width, int heigth ){
		this.titulo = titulo;
		this.width = width;
		this.heigth = heigth;
	}
	
	/**
	 * Null until doCriaJanela has run.
	 */
	public JFrame getFrameView() {
		return frameView;
	}

	public void setAddButtonConfirmar(boolean addButtonConfirmar) {
		this.addButtonConfirmar = addButtonConfirmar;
	}

	public void setAddButtonLimpar(boolean addButtonLimpar) {
		this.addButtonLimpar = addButtonLimpar;
	}

	public void setAddButtonFechar(boolean addButtonFechar) {
		this.addButtonFechar = addButtonFechar;
	}

	public void setAddButtonAjuda(boolean addButtonAjuda) {
		this.addButtonAjuda = addButtonAjuda;
	}

	public void setOnConfirmar(Runnable onConfirmar) {
		this.onConfirmar = onConfirmar;
	}

	public void setOnLimpar(Runnable onLimpar) {
		this.onLimpar = onLimpar;
	}

	public void setOnFechar(Runnable onFechar) {
		this.onFechar = onFechar;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeigth(int heigth) {
		this.heigth = heigth;
	}
	
	public void setTextoAjuda(String textoAjuda){
		this.textoAjuda = textoAjuda;
	}

	private void doCriaFrame(){

		//Criando formulario
		frameView = new JFrame();
		//Layout, necessário o null para trabalhar com o setBounds
		frameView.setLayout(null);
		frameView.setSize(width,heigth);
		frameView.setResizable(false);
		frameView.setAlwaysOnTop(true);
		frameView.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// setUndecorated is only allowed while the frame is not displayable, which holds here
		// because it has not been shown yet.
		frameView.setUndecorated(true);
		// Centers on the screen using the size set above, so the size must come first.
		frameView.setLocationRelativeTo(null);
	}

	/**
	 * Este metodo cria o painel superior na tela principal de configuracao
	 */
	protected void doCriaPanelSuperior(){
		final JPanel panelSuperior = new JPanel();
		panelSuperior.setLayout(new BoxLayout(panelSuperior, BoxLayout.LINE_AXIS));
		// With the frame's null layout, these bounds alone place the bar: full width, top 40
		// pixels.
		panelSuperior.setBounds(new Rectangle(0, 0, width, 40));
		
		//Cinza
		panelSuperior.setBackground(new Color(94, 99, 104));
		panelSuperior.setForeground(Color.WHITE);
		panelSuperior.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JLabel label = new JLabel(titulo);
		// The panel's BoxLayout positions its children, so these bounds are replaced when it lays
		// out.
		label.setBounds(new Rectangle(5, 5, width, 30));
		label.setFont(new Font("Tahoma", Font.BOLD, 12));
		label.setForeground(Color.WHITE);
		
		panelSuperior.add(label);
		
		// Added after the title so the glue it inserts pushes the help icon to the right edge.
		doCriaBotaoAjuda(panelSuperior);

		frameView.add(panelSuperior);
	}
	
	/**
	 * Cria o botao de ajuda e atribui ao parent
	 * @param parent
	 */
	private void doCriaBotaoAjuda(JPanel parent){
		if(!addButtonAjuda || textoAjuda.equals("")){
			return;
		}
		JLabel jLabelAjuda = new JLabel();
		jLabelAjuda.setName("labelAjuda");
		jLabelAjuda.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLabelAjuda.setIcon(new ImageIcon(LSGWindow.class.getResource("/resources/help.png")));
		// Only mouseClicked acts; the other four are empty because MouseListener requires all
		// five.
		jLabelAjuda.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent arg0) {
			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {
			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {
			}
			
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// textoAjuda is read at click time, so a later setTextoAjuda changes the text
				// shown.
				LSGDialogMessage.showMessage(textoAjuda);
			}
		});
		parent.add(Box.createHorizontalGlue());
		parent.add(jLabelAjuda);
	}

	/**
	 * Este metodo cria o botao confirmar
	 */
	protected void doCriaBotaoConfirmar(final JPanel parent){
		if(!addButtonConfirmar){
			return;
		}

		JButton jbutton = new JButton();
		jbutton.setName(BUTTON_CONFIRMAR);
		jbutton.setBackground(new Color(255, 255, 255));
		jbutton.setFont(new Font("Tahoma", Font.PLAIN, 12));
		jbutton.setText("Confirmar");
		jbutton.setPreferredSize(new Dimension(95, 30));
		// The listener reads onConfirmar when clicked, so a later replacement takes effect, but
		// one set after building when it was null here is never attached.
		if(onConfirmar != null){
			jbutton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					onConfirmar.run();
				}
			});
		}
		parent.add(jbutton);
		// 5-pixel gap after the button; a skipped button also skips its gap.
		parent.add(Box.createRigidArea(new Dimension(5,0)));
	}

	/**
	 * Este metodo cria o botao limpar
	 */
	protected void doCriaBotaoLimpar(final JPanel parent){
		if(!addButtonLimpar){
			return;
		}

		JButton jbuttonLimpar = new JButton();
		jbuttonLimpar.setName(BUTTON_LIMPAR);
		jbuttonLimpar.setBackground(new Color(255, 255, 255));
		jbuttonLimpar.setFont(new Font("Tahoma", Font.PLAIN, 12));
		jbuttonLimpar.setText("Limpar");
		jbuttonLimpar.setPreferredSize(new Dimension(95, 30));
		if(onLimpar != null){
			jbuttonLimpar.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					onLimpar.run();
				}
			});
		}
		parent.add(jbuttonLimpar);
		parent.add(Box.createRigidArea(new Dimension(5,0)));
	}

	/**
	 * Este metodo cria o botao fechar
	 */
	protected void doCriaBotaoFechar(JPanel parent){
		if(!addButtonFechar){
			return;
		}

		JButton jbuttonFechar = new JButton();
		jbuttonFechar.setName(BUTTON_FECHAR);
		jbuttonFechar.setBackground(new Color(255, 255, 255));
		jbuttonFechar.setFont(new Font("Tahoma", Font.PLAIN, 12));
		jbuttonFechar.setText("Fechar");
		jbuttonFechar.setPreferredSize(new Dimension(95, 30));
		if(onFechar != null){
			jbuttonFechar.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					onFechar.run();
				}
			});
		}
		parent.add(jbuttonFechar);
		// Glue takes the spare width, pushing the logo added next to the right end.
		parent.add(Box.createHorizontalGlue());
	}

	/**
	 * Este metodo cria o painel inferior
	 */
	protected void doCriaPanelInferior(){
		
		JPanel panelInferior = new JPanel();
		panelInferior.setLayout(new BoxLayout(panelInferior, BoxLayout.LINE_AXIS));
		// For example, heigth 300 gives y = 260, so the bar covers 260 to 300.
		panelInferior.setBounds(new Rectangle(0, heigth-40, width, 40));
		panelInferior.setBackground(new Color(94, 99, 104));
		panelInferior.setForeground(Color.WHITE);
		panelInferior.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Buttons appear left to right as confirm, clear, close, each omitted when its flag is
		// false.
		doCriaBotaoConfirmar(panelInferior);
		doCriaBotaoLimpar(panelInferior);
		doCriaBotaoFechar(panelInferior);

		JLabel logoIPM = new JLabel();

		logoIPM.setIcon(new ImageIcon(LSGWindow.class.getResource("/resources/logo_tecnologia_ipm.png")));
		

		panelInferior.add(logoIPM);
		

		frameView.add(panelInferior);
	}
	
	/**
	 * Este metodo executa o passo a passo para criacao da tela
	 */
	public void doCriaJanela(){
		// Order matters: both panel methods add to frameView, so the frame must exist first.
		doCriaFrame();
		doCriaPanelSuperior();
		doCriaPanelInferior();
	}
	
	/**
	 * Retorna um elemento contendo este nome
	 */
	public Component getComponentFrameView(String name){
		// Searches only direct children of the content pane, so components nested in the panels,
		// such as the buttons, are not found; matching ignores case, the first match wins, and
		// null means none.
		for(Component comp: frameView.getContentPane().getComponents()){
			if(comp.getName() != null && comp.getName().equalsIgnoreCase(name)){
				return comp;
			}
		}
		return null;
	}
	
	/**
	 * Adiciona um elemento na view
	 */
	public void addElementoView(JComponent componente){
		if (componente == null) {
			return;
		}
		// Added with null constraints; under the null layout it needs bounds, for example between
		// y 40 and heigth - 40 to stay clear of both bars.
		frameView.add(componente, null);
	}
	
	/**
	 * Exibe ou oculta a tela
	 * @param visible True para exibir
	 */
	public void setVisible(boolean visible){
		// Needs doCriaJanela first, since frameView is null before it.
		frameView.setVisible(visible);
	}
}
