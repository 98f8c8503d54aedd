/*
 * Full-screen advert shown before the device list: it displays the bitmap held in CommonResources
 * under ADVERT_BITMAP, opens the "web_link" extra in a browser on tap, and after the "delay" extra
 * (ms) replaces itself with DeviceList. The timer is posted on the main looper in onCreate and
 * removed in onDestroy. Resume and pause raise and lower the Application focus counter, as every
 * screen does.
 */
package fr.norroto.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows the advert bitmap that Splash downloaded for "delay" ms, then opens DeviceList. A tap on
 * the advert opens "http://" + "web_link" in the browser.
 */
public class Advert extends Activity
{
	private Application m_p_Application;
	private Handler m_Handler;
	private String m_WebLink;

	// Opens the device list once the delay is over
	private final Runnable m_EndRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			startActivity(new Intent(Advert.this, DeviceList.class));
			// finish takes the advert off the back stack, so Back from DeviceList does not return
			// to it.
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_p_Application = (Application) getApplication();

		setContentView(R.layout.advert);

		ImageView imageView = (ImageView) findViewById(R.id.advert_image);
		imageView.setImageBitmap((Bitmap) CommonResources.get(CommonResources.RESSOURCES.ADVERT_BITMAP));

		m_WebLink = getIntent().getStringExtra("web_link");
		imageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Without the extra a tap does nothing; the scheme is always prefixed, so the
				// extra holds host and path only.
				if (m_WebLink != null)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + m_WebLink)));
			}
		});

		m_Handler = new Handler(Looper.getMainLooper());
		// A missing "delay" gives 0, so DeviceList opens as soon as the main thread is free.
		m_Handler.postDelayed(m_EndRunnable, getIntent().getIntExtra("delay", 0));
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
		// Leaving early (Back) opens nothing
		m_Handler.removeCallbacks(m_EndRunnable);
		super.onDestroy();
	}
}
