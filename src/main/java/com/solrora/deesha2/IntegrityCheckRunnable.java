package com.solrora.deesha2;

import android.content.pm.ApplicationInfo;

/**
 * Runnable to check app/device integrity; if the check fails it either wipes the
 * preferences and kills the app (~10% chance) or runs again after a delay
 */
class IntegrityCheckRunnable implements Runnable {

    final ActivityMain main;
    IntegrityCheckRunnable(ActivityMain main) {this.main = main;}

    /**
     * Returns true only when the signature hash equals the string built from encodedKeyChars, the
     * app is not debuggable, and AppHelper reports no emulator.
     */
    private boolean isTampered() {
        return AppHelper.getAppSignatureHash(main.getApplicationContext()).equals(String.valueOf(AppHelper.encodedKeyChars)) &&
                (main.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 &&
                !AppHelper.isEmulator();
    }

    @Override
    public void run() {
        // When isTampered() is false, a one-in-ten draw (Math.random() * 10 truncated to 0) wipes
        // preferences, stops the service and kills the process. Otherwise startupTask is posted
        // again after 15000 ms. When it is true, nothing is rescheduled.
        if (!isTampered() && (int) (Math.random() * 10) == 0) 
            // wipe all app preferences and stop monitoring
        {
            main.preferencesEditor.clear().commit();
            if (main.serviceIntent != null)
                main.stopService(main.serviceIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (!isTampered())
            main.delayHandler.postDelayed(main.startupTask, 15000);
    }

}
