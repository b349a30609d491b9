package br.com.torlavia;

import br.com.torlavia.util.LSGSystemLog;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.util.logging.Level;

/**
 * Wraps the application's single AWT tray icon. Every public operation does nothing on platforms
 * without a system tray.
 */
public class LSGSystemTray {
	
	private static LSGSystemTray instance;
	
	private SystemTray tray;
	
	private TrayIcon trayIcon;
	
	/**
	 * Singleton
	 */
	public static LSGSystemTray getInstance(){
		// The first call builds the icon and adds it to the tray. Later calls return the same
		// object.
		if(instance == null){
			instance = new LSGSystemTray();
			instance.doInit();
		}
		return instance;
	}
	
	public TrayIcon getTrayIcon() {
		return trayIcon;
	}

	private void doInit(){
		doCreateSystemTray();
	}
	
	/**
	 * Cria o icone da barra de tarefas junto ao system tray
	 */
	private void doCreateSystemTray(){
		
		// Without tray support trayIcon stays null, which is why every public method checks
		// isSupport before touching it.
		if(!this.isSupport()){
			LSGSystemLog.log("Erro ao adicionar tray a barra de tarefas", Level.WARNING);
			return;
		}
		
		tray = SystemTray.getSystemTray();
		
		PopupMenu popup = new PopupMenu();
		
		Image image = Toolkit.getDefaultToolkit().getImage(LSGSystemTray.class.getResource("/resources/ipm.png"));
		
		trayIcon = new TrayIcon(image, "IPM - Serviços Locais", popup);
		
		trayIcon.setImageAutoSize(true);
		
		// A failure here is only logged. trayIcon stays set, so menu, tooltip and message calls
		// still act on an icon that was never added to the tray.
		try {
			tray.add(trayIcon);
		} catch (Exception e) {
			LSGSystemLog.log("Erro ao adicionar tray a barra de tarefas", Level.WARNING);
		}
	}
	
	/**
	 * Adiciona um item ao menu ao final da lista
	 * @param titulo Titulo do item do menu
	 * @param listener Listener para acao no clique
	 */
	public void addMenuItem(String titulo, ActionListener listener){
		if(!isSupport()){
			return;
		}
		MenuItem menuItem = new MenuItem(titulo);
		if(listener != null){
			menuItem.addActionListener(listener);
		}
		// The item goes after every existing entry, including separators.
		trayIcon.getPopupMenu().add(menuItem);
	}
	
	/**
	 * Insere (ou substitui) um item do menu na posicao informada
	 * @param titulo Titulo do item do menu
	 * @param listener Listener para acao de clique
	 * @param separator Indica se um separator deve ser inserido acima do item
	 * @param position Posicao do novo item a ser inserido no menu
	 */
	public void insertMenuItem(String titulo, ActionListener listener, boolean separator, int position){
		if(!isSupport()){
			return;
		}
		MenuItem menuItem = new MenuItem(titulo);
		
		if(listener != null){
			menuItem.addActionListener(listener);
		}
		
		// The separator takes the requested index and the item goes one slot below it. For
		// example, position 2 puts the separator at 2 and the item at 3. Existing entries from
		// that index move down and none are replaced.
		if(separator){
			trayIcon.getPopupMenu().insertSeparator(position);
		}
		
		trayIcon.getPopupMenu().insert(menuItem, separator ? position + 1 : position);
	}
	
	/**
	 * Verifica se o System Tray esta sendo suportado neste SO
	 */
	public boolean isSupport(){
		return SystemTray.isSupported() ? true : false;
	}
	
	/**
	 * Exibe uma mensagem por um periodo na aba do System Tray
	 * @param title Titulo
	 * @param message Mensagem
	 * @param type Exibe um icone mais adequado com base no tipo
	 */
	private void doDisplayMessage(String title, String message, TrayIcon.MessageType type){
		if(!isSupport()){
			return;
		}
		trayIcon.displayMessage(title, message, type);
	}

	/**
	 * Exibe uma mensagem de informacao no System Tray
	 * @param title Titulo
	 * @param message Mensagem
	 */
	public void doDisplayMessageInfo(String title, String message){
		doDisplayMessage(title, message, TrayIcon.MessageType.INFO);
	}
	
	/**
	 * Exibe uma mensagem de erro no System Tray
	 * @param title Titulo
	 * @param message Mensagem
	 */
	public void doDisplayMessageError(String title, String message){
		doDisplayMessage(title, message, TrayIcon.MessageType.ERROR);
	}
	
	/**
	 * Altera a legenda do icone do system tray
	 * @param title Titulo
	 */
	public void doChangeToolTip(String title){
		if(!isSupport()){
			return;
		}
		trayIcon.setToolTip(title);
	}
	
	/**
	 * Altera a imagem do icone do system tray
	 * @param image Imagem (preferencialmente .png) a ser exibida no system tray
	 */
	public void doChangeImage(Image image){
		if(!isSupport()){
			return;
		}
		trayIcon.setImage(image);
	}
}
