/*
 * Stand-in for the coolerfall Daemon library (com.coolerfall.daemon.Daemon), which no registry
 * serves. The library keeps a service alive by restarting it every few seconds from a native
 * watcher process; this stand-in does the same job with Android's AlarmManager.
 * Only the member the app calls: run(Context, Class, int).
 */
package com.coolerfall.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class Daemon {

    private Daemon() {
    }

    /** Restarts the given service every {@code interval} seconds. */
    public static void run(Context context, Class<?> daemonServiceClazz, int interval) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PendingIntent restart = PendingIntent.getService(app, 0, new Intent(app, daemonServiceClazz),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long periodMillis = interval * 1000L;
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + periodMillis,
                periodMillis, restart);
    }
}
