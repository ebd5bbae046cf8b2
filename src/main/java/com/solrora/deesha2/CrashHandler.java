/*
 * Handles any uncaught exception on threads it is installed for by building a report of the stack
 * trace, device information and debug information. When external storage is mounted, it writes the
 * report to a timestamped log file in the logs folder under the configured home path. It then
 * tries to open the error report activity with the report as an extra, and finally kills the
 * process.
 */
package com.solrora.deesha2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
   /**
    * Defines a custom uncaught exception handler for the main activity.
    */

   private Activity activity;

   CrashHandler(Activity mainActivity) {
      activity = mainActivity;
   }

   @Override
   public void uncaughtException(Thread thread, Throwable ex) {
      final StringWriter result = new StringWriter();
      final PrintWriter printWriter = new PrintWriter(result);
      ex.printStackTrace(printWriter);
      // The log tag is the exception's class name with the "class " prefix of Class.toString
      // removed.
      Log.e(ex.getClass().toString().replace("class ", ""), result.toString());
      final StringBuilder errorReport = new StringBuilder();
      errorReport.append("StackTrace:\n" + result.toString());
      errorReport.append(  "\n\n"
                         + AppHelper.getDeviceInfo()
                         + "\n"
                         + AppHelper.buildDebugInfo(activity));
      SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
         // Creates the logs folder if needed, then checks again so the write is skipped when the
         // folder could not be made.
         if (! new File(AppHelper.getStorageDirectory(appPrefs. getString("HomePath", null)), "/logs/").exists()) new File(AppHelper.getStorageDirectory(
                  appPrefs.getString("HomePath", null)), "/logs/").mkdirs();
         if (new File(AppHelper.getStorageDirectory(appPrefs. getString("HomePath", null)), "/logs/").exists()) AppHelper.writeFile(new File(AppHelper.getStorageDirectory(
               appPrefs.getString("HomePath", null)), "/logs/force_close_" + AppHelper.currentFileTimestamp(false) + ".log"), errorReport.toString());
      }
      try {
         Intent errorIntent = new Intent(activity, ActivityErrorReport.class);
         errorIntent.putExtra("errorReport", errorReport.toString());
         activity.startActivity(errorIntent);
      } catch (Exception e) {}
      Process.killProcess(Process.myPid());
      System.exit(10);
   }
}
