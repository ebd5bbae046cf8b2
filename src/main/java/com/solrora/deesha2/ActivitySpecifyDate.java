package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

/**
 * A simple activity/popup window for specifying a date.
 */
public class ActivitySpecifyDate extends Activity {

	/** The date picker. */
	private DatePicker datePicker;

	/* Handle clicks for buttons. */
	public void onClickView(View view) {
		switch (view.getId()) {
		case R.id.buttonSpecifyDateOK:
			// Clearing focus commits a value still being typed into the picker's fields, so the
			// values read below include that edit.
			datePicker.clearFocus();
			Intent intent = new Intent();
			intent.putExtra("dateYear", datePicker.getYear());
			// The month is zero-based (0 to 11), as is the month passed to updateDate, so callers
			// must use the same range.
			intent.putExtra("dateMonth", datePicker.getMonth());
			intent.putExtra("dateDayOfMonth", datePicker.getDayOfMonth());
			setResult(RESULT_OK, intent);
			super.finish();
			break;
		case R.id.buttonSpecifyDateCancel:
			setResult(RESULT_CANCELED);
			super.finish();
			break;
		default:
			break; // Do nothing
		}
	}

	/* Set up the layout and the date picker. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_specify_date);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		// Hide the calendar view on API levels 11 to 20.
		datePicker = (DatePicker) findViewById(R.id.datePickerSpecifyDate);

		// The calendar view can only be hidden from API 11 onward, and any failure leaves it
		// shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB  && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try {
				datePicker.setCalendarViewShown(false);
			} catch (Exception e) {
			}
		}

		// Retrieve any data that was passed to the activity.
		Bundle extras = getIntent().getExtras();

		// Verify that we have the extras that we need to be passed.
		if (null != extras) {
			// All three keys must be present; otherwise the picker keeps its default date.
			if (extras.containsKey("dateYear")
					&& extras.containsKey("dateMonth")
					&& extras.containsKey("dateDayOfMonth")) {
				datePicker.updateDate(extras.getInt("dateYear"),
						extras.getInt("dateMonth"),
						extras.getInt("dateDayOfMonth"));
			}
		}
	}

}
