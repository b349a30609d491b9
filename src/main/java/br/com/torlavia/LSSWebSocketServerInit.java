/*
 * Starts the post-launch work. doInit runs an environment check on the caller's thread, then
 * starts a thread named verifyUpdate that runs an update check, with this object registered as its
 * Observer. When notified and no update is needed, installed auto-start components are loaded and
 * their init classes run. The server update timer is then registered if the property enables it.
 * If an update is needed, nothing further starts here.
 */
package br.com.torlavia;

import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.component.LSSComponentManager;
import br.com.torlavia.enums.LSGPropertiesEnum;
import br.com.torlavia.update.LSSUpdateObservable;
import br.com.torlavia.update.LSSUpdateTimer;
import br.com.torlavia.util.LSGStringUtils;
import br.com.torlavia.util.LSGSystemLog;
import br.com.torlavia.util.LSSFactoryLoader;
import br.com.torlavia.verify.LSSVerifyEnvironment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

public class LSSWebSocketServerInit implements Observer {

	public void doInit() {
		doVerifyEnvironment();
		doVerifyUpdate();
	}

	private void doVerifyEnvironment() {
		new LSSVerifyEnvironment().verify();
	}

	private void doVerifyUpdate() {
		LSSUpdateObservable update = new LSSUpdateObservable();
		update.addObserver(this);

		Thread thread = new Thread(update);
		thread.setName("verifyUpdate");
		// doInit returns without waiting, so components start later on whichever thread the
		// observable notifies from.
		thread.start();
	}

	@Override
	public void update(Observable objeto, Object parametros) {
		if (objeto instanceof LSSUpdateObservable) {
			LSSUpdateObservable update = (LSSUpdateObservable) objeto;
			if (!update.isNeedUpdate()) {
				afterUpdate();
			}
		}
	}

	private void afterUpdate() {
		try {
			doInitComponents();
			doInitServerUpdate();
		} catch (Exception e) {
			LSGSystemLog.log("Não foi possível iniciar os componentes. " + e.getMessage(), Level.WARNING);
			e.printStackTrace();
		}
	}

	/**
	 * Inicializa dos componentes do Servidor
	 */
	private void doInitComponents() throws Exception {
		LSSComponentManager manager = new LSSComponentManager();
		List<LSSComponentInfo> comps = manager.getComponents();
		// A failing component only logs and returns false, so the loop goes on with the rest.
		for (LSSComponentInfo component : comps) {
			doInitComponent(component);
		}
	}

	/**
	 * Realiza a inicialização do componente
	 */
	private boolean doInitComponent(LSSComponentInfo component) {
		// Components lacking the auto-start flag, or not installed, return false without loading
		// anything.
		if (component.isInitAuto() && !component.isNaoInstalado()) {
			LSSFactoryLoader.getInstance().loadComponent(component.getNome().toLowerCase());
			LSGInit init = null;
			try {
				// The class name is built from the identifier: an identifier Foo gives
				// br.com.torlavia.init.FooInit. It is loaded from the component keyed by its
				// lower-cased name.
				init = (LSGInit) LSSFactoryLoader.getInstance().loadClass(component.getNome().toLowerCase(), "br.com.torlavia.init." + component.getIdentificador() + "Init");
				init.doInit();
				return true;
			} catch (Exception ex) {
				LSGSystemLog.log("Não foi possível realizar a inicialização do componente: " + component.getNome());
				ex.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Realiza da inicialização do serviço de repositório de versão
	 */
	private void doInitServerUpdate() {
		LSGPropriedades props = new LSGPropriedades();
		if (LSGStringUtils.getBoolean(props.getPropriedade(LSGPropertiesEnum.SERVER_UPDATE_REP.toString()))) {
			LSSUpdateTimer.registerServerUpdateTimer();
		}
	}
}
