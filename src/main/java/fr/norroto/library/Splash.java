package fr.norroto.library;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Splash screen driven by a repeating tick. Each tick advances a small state machine that may ask
 * for the notification permission, then opens DeviceList or Advert.
 */
public class Splash extends AppCompatActivity {
	/*******************************
	 * Constraints
	 *****************************/
	// Durée d'affichage du splash screen
	private static final int SPLASH_DISPLAY_LENGHT = 2000;
	/**
	 * Tick period in ms. START_APPLICATION waits until m_Cpt ticks cover SPLASH_DISPLAY_LENGHT: 4
	 * × 500 = 2000, so DeviceList opens on the fourth tick after INIT resets the counter. Ticks
	 * keep counting during the permission dialog, so a slow answer lets the start happen on the
	 * next tick.
	 */
	private static final int TIMER_G7_DELAY = 500;
	/**
	 * Applies to connecting only; no read timeout is set on the download.
	 */
	private static final int ADVERT_CONNECT_TIMEOUT = 2000;

	/*****************************
	 * Datas
	 ***************************/
	private SplashState state;
	// Main handler
	private Handler m_Handler;
	// Main timer
	private Runnable timerRunnable = new Runnable() {

		// Rescheduling comes first, so the loop keeps running in every state, IDLE included. Only
		// onDestroy stops it.
		@Override
		public void run() {
			// Prepare next time call
			m_Handler.postDelayed(timerRunnable, TIMER_G7_DELAY);

			advanceState();
		}
	};
	// Application context
	private Application m_p_Application;
	// Database helper
	private DatabaseAdapter m_DbHelper;
	/**
	 * Tick counter, incremented on every tick and reset to 0 by INIT.
	 */
	int m_Cpt;

	/***********************
	 * Components
	 *********************/
	private Bitmap m_advertBitmap;

	// Register for notification permission.
	private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
		// Start the application whatever the answer
		state = SplashState.START_APPLICATION;
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the parent routine
		super.onCreate(savedInstanceState);

		// Get the application context
		m_p_Application = (Application) getApplication();

		// Save the database adapter helper
		m_DbHelper = m_p_Application.getM_DbModel();

		// Window flags and the no-title feature go before setContentView, because requesting a
		// window feature after content is set throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Hide the title bar
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the Splash screen
		setContentView(R.layout.splash_screen);

		// Set the true Splash screen
		setSplashImage(getResources().getConfiguration().orientation);

		state = SplashState.INIT;
		m_Handler = new Handler();
		// The first tick runs as soon as the main loop is free, not after a delay.
		m_Handler.post(timerRunnable);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Call the parent method (really needed here, even if not always...)
		super.onConfigurationChanged(newConfig);

		// Set the true Splash screen
		setSplashImage(newConfig.orientation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The back key kills the application, and the event is still passed on to the default
			// handling.
			case KeyEvent.KEYCODE_BACK:
				// We want to track back button key code presses to kill the application
				m_p_Application.kill();

				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removing pending ticks keeps advanceState from running after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		// Free the refresh handler
		m_Handler.removeCallbacks(timerRunnable);
		m_Handler = null;

		// Call the parent routine
		super.onDestroy();
	}

	private void setSplashImage(int orientation) {
		ImageView splashImage;

		// Find the element
		splashImage = (ImageView) findViewById(R.id.splashImage);

		// If show the portrait style
		if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
			// Show the portrait style
			splashImage.setImageResource(R.drawable.splash);
		} else {
			// Show the landscape style
			splashImage.setImageResource(R.drawable.splash_landscape);
		}
	}

	/*******************
	 * Advances the splash screen state.
	 ****************/
	private void advanceState() {
		// Incremented before the switch, so the tick that runs INIT ends at 0.
		m_Cpt++;

		switch (state) {
			case INIT:
				m_Cpt = 0;
				m_advertBitmap = null;

				// Move to next state
				state = SplashState.DOWNLOAD_ADVERT;
				// Devices with Google Play services go through the notification permission step
				// first. Others go straight to the timed start.
				if (Application.isGmsAvailable(this)) {
					state = SplashState.NOTIFICATION;
				} else {
					state = SplashState.START_APPLICATION;
				}
				break;

			// onPreExecute switches to IDLE, so later ticks do not start a second download while
			// this one runs.
			case DOWNLOAD_ADVERT:
				// Try to download advert
				(new DownloadAdvertTask()).execute();

				break;

			case DISPLAY_ADVERT:
				Intent advertIntent = new Intent(Splash.this, Advert.class);

				// Pass the display delay and the web link to the advert activity
				Bundle bundle = new Bundle();
				bundle.putInt("delay", 5000);
				bundle.putString("web_link", "www.northwind.example");
				advertIntent.putExtras(bundle);

				// Start the activity
				startActivity(advertIntent);

				// Kill the splash screen
				finish();

				// Nothing more to do
				state = SplashState.IDLE;

				break;

			case START_APPLICATION:
				// m_Cpt counts ticks since INIT, so this product is the elapsed time in ms.
				if (m_Cpt * TIMER_G7_DELAY >= SPLASH_DISPLAY_LENGHT) {
					Intent mainIntent = new Intent(Splash.this, DeviceList.class);

					// Start the activity
					startActivity(mainIntent);

					// Kill the splash screen
					finish();

					// Nothing more to do
					state = SplashState.IDLE;
				}

				break;

			case NOTIFICATION:
				askNotificationPermission();
				break;

			case IDLE:
			default:
				break;
		}
	}

	/**
	 * State goes to IDLE first, so ticks during the system dialog do not ask again. The launcher
	 * callback moves to START_APPLICATION whether or not permission is granted. Below API 33,
	 * notifications need no runtime permission.
	 */
	private void askNotificationPermission() {
		state = SplashState.IDLE;
		// This is only necessary for API level >= 33 (TIRAMISU)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
				// Notifications already allowed
				state = SplashState.START_APPLICATION;
			} else {
				requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
			}
		} else {
			state = SplashState.START_APPLICATION;
		}
	}

	// Define several states to manage starts and progresses
	private enum SplashState {
		IDLE, INIT, DOWNLOAD_ADVERT, DISPLAY_ADVERT, NOTIFICATION, START_APPLICATION
	}

	/*******************************************************************************************
	 * This task downloads the advertising bitmap to be displayed during Splash activity
	 ****************************************************************************************/
	private class DownloadAdvertTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			// Wait for the download result
			state = SplashState.IDLE;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			HttpURLConnection httpConnection = null;
			URL url;
			InputStream in;
			ByteArrayOutputStream out;
			byte[] buffer;
			int nbRead;
			byte[] byteArray;
			Bitmap bitmap = null;

			try {
				// Prepare and launch the HTTP request
				url = new URL(m_p_Application.serviceAddress("http://192.168.1.203:8123/pub.jpg"));
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setConnectTimeout(ADVERT_CONNECT_TIMEOUT);

				// Open the connection to get the InputStream (and start the connection)
				in = httpConnection.getInputStream();

				out = new ByteArrayOutputStream();
				buffer = new byte[1024];
				// Reads in 1024-byte chunks until end of stream. The whole image is held in memory
				// before decoding.
				while ((nbRead = in.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, nbRead);
				}
				byteArray = out.toByteArray();

				// decodeByteArray returns null for data it cannot decode, which is handled like a
				// failed download.
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

				// Close all streams
				in.close();

			} catch (IOException e) {
				// Any error implies to stop the process

			} finally {
				// Close the communication
				httpConnection.disconnect();
			}

			// Return the result
			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result, from an I/O error or from undecodable data, falls back to starting
			// the application.
			if (result != null) {
				// Save the downloaded advert into memory
				CommonResources.set(CommonResources.RESSOURCES.ADVERT_BITMAP, result);

				// Display it
				state = SplashState.DISPLAY_ADVERT;

			} else {
				// Start the application
				state = SplashState.START_APPLICATION;
			}
		}
	}

}
