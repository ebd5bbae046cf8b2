/*
 * Lets the user choose a date and a 24-hour time, either pre-set from the launching intent or
 * reset to the current moment, and on OK returns year, month, day, hour and minute as result
 * extras.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class ActivitySpecifyTime extends Activity {
	private TimePicker timePicker;
	private DatePicker datePicker;
	private Calendar calendar;

	public void onClickView(View viewClicked) {
		switch (viewClicked.getId()) {
		case R.id.buttonSpecifyTimeOK:
			// Clearing focus commits a value still being typed into a picker's text field, so the
			// getters below read it.
			datePicker.clearFocus();
			timePicker.clearFocus();
			Intent result = new Intent();
			result.putExtra("timeYear", datePicker.getYear());
			// Month is zero-based, as in Calendar, so March is returned as 2.
			result.putExtra("timeMonth", datePicker.getMonth());
			result.putExtra("timeDayOfMonth", datePicker.getDayOfMonth());
			result.putExtra("timeHour", timePicker.getCurrentHour());
			result.putExtra("timeMinutes", timePicker.getCurrentMinute());
			setResult(Activity.RESULT_OK, result);
			super.finish();
			break;

		case R.id.buttonSpecifyTimeNow:
			// A fresh Calendar holds the current time in the default time zone; HOUR_OF_DAY gives
			// 0 to 23, which matches the 24-hour picker.
			calendar = Calendar.getInstance();
			datePicker.updateDate(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			break;

		case R.id.buttonSpecifyTimeCancel:
			setResult(Activity.RESULT_CANCELED);
			super.finish();
			break;

		default:
			break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_specify_time);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		AppHelper.disableFinishOnTouchOutside(this);

		datePicker = (DatePicker)findViewById(R.id.datePickerSpecifyTime);
		timePicker = (TimePicker)findViewById(R.id.timePickerSpecifyTime);
		timePicker.setIs24HourView(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// Shows only the spinners; any exception from this call is ignored and the default
				// layout is kept.
				datePicker.setCalendarViewShown(false);
			} catch (Exception e) {}
		}

		Bundle intentExtras = getIntent().getExtras();
		// The preset is applied only when all five keys are present; otherwise the pickers keep
		// their initial date and time.
		if(intentExtras != null
				&& intentExtras.containsKey("timeYear")
				&& intentExtras.containsKey("timeMonth")
				&& intentExtras.containsKey("timeDayOfMonth")
				&& intentExtras.containsKey("timeHour")
				&& intentExtras.containsKey("timeMinutes")) {
			datePicker.updateDate(intentExtras.getInt("timeYear"),
					intentExtras.getInt("timeMonth"),
					intentExtras.getInt("timeDayOfMonth"));
			timePicker.setCurrentHour(intentExtras.getInt("timeHour"));
			timePicker.setCurrentMinute(intentExtras.getInt("timeMinutes"));
		}
	}
}
