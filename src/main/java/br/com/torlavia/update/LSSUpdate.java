/*
 * Tracks a process-wide update-in-progress flag and starts single-component updates. Changing the
 * flag also swaps the system tray tooltip, and if the tray call throws, only a warning is logged.
 * updateComponent either re-runs itself on a new thread or builds an LSSUpdateManager limited to
 * the named component, calling doUpdate only when doCheckUpdate finds something to install.
 */
package br.com.torlavia.update;

import br.com.torlavia.LSGSystemTray;
import br.com.torlavia.util.LSGSystemLog;

import java.util.logging.Level;

public class LSSUpdate {

    /**
     * Writing this field directly skips the tooltip change that setUpdateInProgress makes.
     */
    public static boolean updateInProgress = false;

    public static boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public static void setUpdateInProgress(boolean updateInProgress) {
        LSSUpdate.updateInProgress = updateInProgress;
        try {
            if (updateInProgress) {
                LSGSystemTray.getInstance().doChangeToolTip("Acme - Serviços Locais (Em Atualização)");
            } else {
                LSGSystemTray.getInstance().doChangeToolTip("Acme - Serviços Locais");
            }
        } catch (Exception ex) {
            LSGSystemLog.log("Erro ao alterar o status do ícone do tray", Level.WARNING);
        }

    }

    public static void updateComponent(final String componente, final boolean newThread) {
        if (newThread) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Calling again with false runs the synchronous branch on the new thread, so
                    // the original caller returns at once.
                    updateComponent(componente, false);
                }
            });
            thread.start();
            return;
        }
        final LSSUpdateManager mgr = new LSSUpdateManager();
        // ONLY_COMPONENT makes the manager accept the named component when it is outdated or not
        // yet installed.
        mgr.setUpdateType(LSSUpdateManager.ONLY_COMPONENT);
        mgr.setComponentNameFilter(componente);
        if (mgr.doCheckUpdate()) {
            mgr.doUpdate();
        }
    }

}
