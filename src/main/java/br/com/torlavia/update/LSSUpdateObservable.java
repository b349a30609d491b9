/*
 * Runs a full update check as a Runnable, then notifies observers. needUpdate tells them whether
 * an update was found and started; when none is needed, any pending completion notice is shown
 * instead.
 */
package br.com.torlavia.update;

import java.util.Observable;

public class LSSUpdateObservable extends Observable implements Runnable {

    private boolean needUpdate;

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    @Override
    public void run() {
        // Reset first so an observer never sees the value left by a previous run.
        needUpdate = false;
        LSSUpdateManager updateManager = new LSSUpdateManager();
        if (updateManager.doCheckUpdate()) {
            needUpdate = true;
            updateManager.doUpdate();
        } else {
            updateManager.doNotificationUpdate();
        }
        setChanged();
        notifyObservers();
    }
}
