/*
 * Logs any exception no other handler caught, writing the full stack trace under the DeeshaService
 * tag. It keeps the service but never reads it.
 */
package com.solrora.deesha2;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

class CrashLogHandler implements Thread.UncaughtExceptionHandler {
	final DeeshaService service;
	CrashLogHandler(DeeshaService service) {
		super();
		this.service = service;
	}
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		Log.e("DeeshaService", errors.toString());
	}
}
