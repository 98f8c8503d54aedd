/*
 * Fills a date picker and a 24-hour time picker from the "date" extra and returns the picked
 * fields in the same form. Both conversions use a UTC Calendar, so the shown fields are the stored
 * fields whatever the device's time zone. A "finish" receiver is registered in onCreate and
 * unregistered in onDestroy. Resume and pause are reported to the Application focus counter.
 */
package fr.norroto.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Lets the user pick the date and time that Display asks its camera for. The "date" extra, in and
 * out, is local wall time kept as epoch millis (as Display.selectMode stores it), so its fields are
 * read and written in UTC. OK returns RESULT_OK with "date"; Cancel and Back return
 * RESULT_CANCELED.
 */
public class DateTimePicker extends Activity
{
	private Application m_p_Application;
	private BroadcastReceiver m_FinishReceiver;
	private DatePicker m_DatePicker;
	private TimePicker m_TimePicker;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_p_Application = (Application) getApplication();

		// Set first so that any exit other than OK returns RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		setTitle(R.string.date_time_picker_title);
		setContentView(R.layout.date_time_picker);

		m_DatePicker = (DatePicker) findViewById(R.id.date_time_picker_date);
		m_TimePicker = (TimePicker) findViewById(R.id.date_time_picker_time);
		m_TimePicker.setIs24HourView(true);

		// The wall time fields of the given date
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// A missing extra gives 0, the start of the epoch. Stored 14:30 fields show as 14:30 in
		// any device zone.
		calendar.setTimeInMillis(getIntent().getLongExtra("date", 0));
		// Calendar and DatePicker both count months from 0, so MONTH passes through unchanged.
		m_DatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		m_TimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		m_TimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		((Button) findViewById(R.id.date_time_picker_ok)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// clear() zeroes the milliseconds, which set() does not touch, so picking 14:30
				// returns exactly the millis of 14:30:00.000 UTC on that day.
				picked.clear();
				picked.set(m_DatePicker.getYear(), m_DatePicker.getMonth(), m_DatePicker.getDayOfMonth(),
						m_TimePicker.getCurrentHour(), m_TimePicker.getCurrentMinute(), 0);

				Intent intent = new Intent();
				intent.putExtra("date", picked.getTimeInMillis());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		((Button) findViewById(R.id.date_time_picker_cancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Any "finish" broadcast closes this screen
		m_FinishReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
		};
		// From Android 13 a receiver must declare export; NOT_EXPORTED limits it to broadcasts
		// from this app, which is how Application sends "finish".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			DisplayApi.registerReceiver(this, m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
		}
	}

	@Override
	protected void onResume()
	{
		m_p_Application.incCounterFocus();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		m_p_Application.decCounterFocus();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(m_FinishReceiver);
		m_FinishReceiver = null;
		super.onDestroy();
	}
}
