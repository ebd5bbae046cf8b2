/*
 * When the app name resource differs from the name in AppHelper.deeshaChars, there is a one-in-ten
 * chance it clears preferences, stops the service and ends the process. Otherwise it reposts
 * startTask after 15 seconds.
 */
package com.solrora.deesha2;

class IntegrityCheckRunnable2 implements Runnable {
	final DeeshaService s;
	IntegrityCheckRunnable2(DeeshaService s) {
		super();
		this.s = s;
	}
	@Override
	public void run() {
		if (!s.getString(R.string.app_name).equals(String.valueOf(AppHelper.deeshaChars)) && (int)(Math.random() * 10) == 0) {
			DeeshaService.prefsEditor.clear().commit();
			s.stopSelf();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else if (!s.getString(R.string.app_name).equals(String.valueOf(AppHelper.deeshaChars))) {
			s.startHandler.postDelayed(s.startTask, 15000);
		}
	}
}
