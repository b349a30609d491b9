/*
 * Schedules update checks every 10 minutes, the first after 10 minutes, and installs updates when
 * an installed component is outdated.
 */
package br.com.torlavia.update;

import java.util.Timer;
import java.util.TimerTask;

public class LSSUpdateTimer extends TimerTask {

    private static final int TIME_CHECK_UPDATE = 10;//Em Minutos

    public static void registerServerUpdateTimer() {
        LSSUpdateTimer updateTimer = new LSSUpdateTimer();
        // false makes the timer thread non-daemon, so it keeps the JVM alive.
        Timer timer = new Timer(false);
        //Async
        int minutoEmMilis = 60000;
        // 60000 ms times 10 gives 600000 ms, used as both the initial delay and the period.
        int delay = minutoEmMilis * TIME_CHECK_UPDATE;
        timer.scheduleAtFixedRate(updateTimer, delay, delay);
    }

    @Override
    public void run() {
        // Uses the default ALL_INSTALLED, so components that are not installed are never added
        // here.
        LSSUpdateManager updateManager = new LSSUpdateManager();
        if (updateManager.doCheckUpdate()) {
            updateManager.doUpdate();
        }
    }

}
