package com.solrora.deesha2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * ActivityErrorReport shows the crash/error report and allows the user to send it out to the developer.<br> 
 * The Activity shows a crash report if available
 * and a general debugging dump if the Activity is opened by the user<br>
 * The class also handles all user input, although the functions are simple.
 */
public class ActivityErrorReport extends Activity {
	private LinearLayout 		reportLayout, noReportLayout;
	private EditText			reportEditor;
	private String				reportText;

	/**
	 * Event handler for user input
	 * @param view	the view that was clicked
	 */
	public void onClickView(View view) {
		switch (view.getId()) {
		case R.id.buttonErrorReportCopy:
			// The toast appears only when the copy reports success.
			if (AppHelper.copyToClipboard(this, "Error Report", reportText))
				AppHelper.showToastResourceWithDuration(this, R.string.error_report_toast_error_report_copied_to_the_clipboard, Toast.LENGTH_LONG);
			break;
		case R.id.buttonErrorReportSendEmail:
			// The version name is added to the subject in parentheses only when one is available.
			AppHelper.sendEmail(this, "developer@mail.example", "Deesha Force Close Report" + (AppHelper.getAppVersionName(getApplicationContext()) != null ? " (" + AppHelper.getAppVersionName(getApplicationContext()) + ")" : ""), reportText);
			break;
		case R.id.buttonErrorReportDismiss:
			super.finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_error_report);
		AppHelper.disableFinishOnTouchOutside(ActivityErrorReport.this);
		
		reportEditor = (EditText) findViewById(R.id.editTextErrorReport);
		reportLayout = (LinearLayout) findViewById(R.id.linearLayoutErrorReport);
		noReportLayout = (LinearLayout) findViewById(R.id.linearLayoutNoErrorReport);
		
		// An Intent with the "errorReport" extra hides the no-report panel and shows the extra.
		// Without that extra the report panel is hidden and a device and debug dump becomes the text.
		if (getIntent() != null && getIntent().hasExtra("errorReport")) {
			noReportLayout.setVisibility(View.GONE);
			Bundle activityBundle = getIntent().getExtras();
			// the report is included in the Intent Bundle
			if (activityBundle != null && activityBundle.containsKey("errorReport")) {
				reportText = activityBundle.getString("errorReport");
				reportEditor.setText(reportText);
			}
			else
				reportText = "";
		}
		else {
			// manually called, not because of a crash
			reportLayout.setVisibility(View.GONE);
			// generate a basic debug dump
			reportText = AppHelper.getDeviceInfo() + "\n\n" + AppHelper.buildDebugInfo(getApplicationContext());
		}
	}
}
