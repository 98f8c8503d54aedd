/*
 * Keeps the state every screen shares: the opened database, the connected device, its camera and
 * the display machine. A connect method builds the device, starts it and posts
 * m_ConnectionRunnable, which polls every 50 ms and reports 0 or -1 to the listener. A screen then
 * calls singleViewG7 or multiviewG7, whose machine m_G7Runnable steps every 20 ms until stopG7.
 * Screens call incCounterFocus and decCounterFocus from resume and pause, and one second with no
 * screen resumed may disconnect and broadcast "finish". All posts go to the main looper, so the
 * runnables do not overlap with calls made from the UI thread.
 */
package fr.norroto.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.content.ContextCompat;

import fr.norroto.library.G7.G7CameraEbooBox;
import fr.norroto.library.G7.G7CameraLive;
import fr.norroto.library.G7.G7Display;
import fr.norroto.library.G7.G7Multiview;
import fr.norroto.library.G7.G7SingleView;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.CameraLive;
import fr.norroto.library.device.Device;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.Version;

import android.graphics.Point;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds what the screens share: the database, the connected device and its camera, and the
 * display machine that the main thread steps. Connection results and image changes reach the
 * screen last registered with setListener: 0 connected, 1 image changed, -1 failed or lost.
 */
public class Application extends android.app.Application
{
	// Period of the display machine steps (ms)
	private static final int G7_STEP_DELAY = 20;
	// Period of the connection follow-up (ms)
	private static final int CONNECTION_POLL_DELAY = 50;
	// Time without any screen in focus after which the application counts as left (ms)
	private static final int FOCUS_LOST_DELAY = 1000;
	// Size asked of a live camera until a screen sets its own
	private static final short DEFAULT_WIDTH = 640;
	private static final short DEFAULT_HEIGHT = 480;

	/**
	 * Static so getM_BrandID and getVersion work without the instance; they hold 0 and null until
	 * onCreate has run.
	 */
	private static int m_BrandID;
	private static Version m_Version;

	private DatabaseAdapter m_DbModel;
	private ApplicationListener m_Listener;
	private Handler m_Handler;
	private Device m_p_Device;
	private Camera m_p_Camera;
	private G7Display m_p_G7;
	private int m_CounterFocus;
	private boolean m_SettingMultiview;

	// Steps the running display machine until stopG7
	private final Runnable m_G7Runnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Re-posting only while a machine is set lets stopG7 end the chain: once m_p_G7 is
			// null the next step neither runs nor posts again.
			if (m_p_G7 != null)
			{
				m_p_G7.g7();
				m_Handler.postDelayed(this, G7_STEP_DELAY);
			}
		}
	};

	// Follows the device being connected until it is ready or stops on an error
	private final Runnable m_ConnectionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// WAIT keeps the poll going while the device's machine is not IDLE and answer() is not
			// asked.
			RET ret = RET.WAIT;
			boolean f_Ready = false;

			if (m_p_Device instanceof EbooBox)
			{
				EbooBox box = (EbooBox) m_p_Device;
				f_Ready = box.isM_f_CameraList_ready();
				if (box.getM_G7() == EbooBox.G7.IDLE)
					ret = box.answer();
			}
			else if (m_p_Device instanceof CameraLive)
			{
				CameraLive cameraLive = (CameraLive) m_p_Device;
				f_Ready = cameraLive.getM_G7() == CameraLive.G7.GET_IMAGE;
				if (cameraLive.getM_G7() == CameraLive.G7.IDLE)
					ret = cameraLive.answer();
				// For a live camera an OK answer counts as ready, while for a box only the camera
				// list decides, so an OK from the box alone keeps polling.
				f_Ready |= ret == RET.OK;
			}
			else
				return;

			// Three outcomes: ready reports 0 and ends the poll; any result other than WAIT or OK
			// stops the device thread and reports -1 with that result; otherwise the poll runs
			// again in 50 ms. After a failure the device stays in m_p_Device until resetDevice or
			// a new connect.
			if (f_Ready)
				sendChangeStateToListener(0, RET.OK);
			else if (ret != RET.WAIT && ret != RET.OK)
			{
				m_p_Device.stopThread();
				sendChangeStateToListener(-1, ret);
			}
			else
				m_Handler.postDelayed(this, CONNECTION_POLL_DELAY);
		}
	};

	// Closes the connection when no screen came back in focus and the setting asks for it
	private final Runnable m_FocusRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs one second after the last pause, so a screen that resumed meanwhile keeps the
			// connection; the "disconnection" setting must be above 0 (1 by default).
			if (m_CounterFocus <= 0 && m_p_Device != null && m_DbModel.readIntSetting("disconnection") > 0)
			{
				disconnectG7();

				Intent intent = new Intent("finish");
				// Limited to this package, the broadcast reaches the screens' "finish" receivers,
				// which close themselves.
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		m_Handler = new Handler(Looper.getMainLooper());

		m_DbModel = new DatabaseAdapter(this);
		m_DbModel.open();

		m_BrandID = getResources().getInteger(R.integer.brand_id);
		try {
			// The installed package's version name; if the package cannot be found, the
			// no-argument Version is used.
			m_Version = new Version(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			m_Version = new Version();
		}
	}

	/**
	 * True when the Google Play services package is installed.
	 */
	public static boolean isGmsAvailable(Context context)
	{
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public DatabaseAdapter getM_DbModel()
	{
		return m_DbModel;
	}

	public static Version getVersion()
	{
		return m_Version;
	}

	public static int getM_BrandID()
	{
		return m_BrandID;
	}

	public boolean checkpermissions(String permission)
	{
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Closes the connection and ends the process.
	 */
	public void kill()
	{
		disconnectG7();
		Process.killProcess(Process.myPid());
	}

	/**
	 * The address with its origin replaced by the "service_host" setting when that is set, its
	 * path kept.
	 */
	public String serviceAddress(String address)
	{
		String host = m_DbModel.readStringSetting("service_host");
		// A missing or empty setting keeps the address as given.
		if (host == null || host.equals(""))
			return address;
		try {
			// getFile keeps path and query, so the setting supplies scheme, host and port: a
			// setting H and an address whose path is /connect/tunnel/ give H + "/connect/tunnel/".
			// An address that does not parse is returned unchanged.
			return host + new URL(address).getFile();
		} catch (MalformedURLException e) {
			return address;
		}
	}

	/*******************************
	 * Listener
	 *****************************/
	public void setListener(ApplicationListener listener)
	{
		// Only one listener is held; a new screen replaces the previous one, and results reach
		// whichever was set last.
		m_Listener = listener;
	}

	public void sendChangeStateToListener(int state, RET ret)
	{
		// With no listener set, the result is dropped.
		if (m_Listener != null)
			m_Listener.onApplicationChangeState(state, ret);
	}

	/*******************************
	 * Focus
	 *****************************/
	public void incCounterFocus()
	{
		m_CounterFocus++;
	}

	public void decCounterFocus()
	{
		// Each pause restarts the one-second timer. When one screen pauses and the next resumes,
		// the counter goes 1, 0, 1 within that second and the check finds it above 0.
		m_CounterFocus--;
		m_Handler.removeCallbacks(m_FocusRunnable);
		m_Handler.postDelayed(m_FocusRunnable, FOCUS_LOST_DELAY);
	}

	/*******************************
	 * Connection
	 *****************************/
	private NetworkInfo activeNetwork()
	{
		ConnectivityManager connectivityManager;

		// From M on, the service is looked up by class through DisplayApi; earlier releases use
		// the string name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			connectivityManager = (ConnectivityManager) DisplayApi.getSystemService(this, ConnectivityManager.class);
		else
			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// null when no network is active, which the caller treats as no network.
		return connectivityManager.getActiveNetworkInfo();
	}

	public void connectEbooServer(String ip, String port, String ipLoopback, String portLoopback, String login, String password)
	{
		// The old device goes first, even when the network check then fails, so a failed attempt
		// leaves no device.
		resetDevice();

		NetworkInfo network = activeNetwork();
		if (network == null || !network.isConnected())
		{
			sendChangeStateToListener(-1, RET.NO_NETWORK);
			return;
		}

		EbooBox box = new EbooBox();
		box.setM_Host(ip);
		box.setM_Port(port);
		// Missing loopback values are stored as empty strings.
		box.setM_IPLoopback(ipLoopback == null ? "" : ipLoopback);
		box.setM_PortLoopback(portLoopback == null ? "" : portLoopback);
		box.setM_Login(login);
		box.setM_Password(password);
		box.setM_Wifi(network.getType() == ConnectivityManager.TYPE_WIFI);
		// Settings are read at connect time; a missing key gives 0.
		box.setM_ImageQuality((short) m_DbModel.readIntSetting("quality"));
		box.setM_ZoomSensitivity((short) m_DbModel.readIntSetting("zoom_sensitivity"));

		m_p_Device = box;
		// The device is set before the poll is posted, because the poll reads m_p_Device and
		// returns at once when it is neither kind.
		box.start();
		m_Handler.post(m_ConnectionRunnable);
	}

	public void connectCameraLive(String name, String ip, String port, String login, String password, int manufacturerId, int ptz)
	{
		// No network check is made on this path.
		resetDevice();

		Camera camera = new Camera();
		camera.setM_Name(name);
		camera.setM_Host(ip);
		camera.setM_Port(port);
		camera.setM_Login(login);
		camera.setM_Password(password);
		camera.setManufacturer(manufacturerId);
		camera.setM_Ptz(ptz == 1);
		// 640 x 480 until a screen asks for another size.
		camera.setM_Width(DEFAULT_WIDTH);
		camera.setM_Height(DEFAULT_HEIGHT);
		camera.setM_Quality((short) m_DbModel.readIntSetting("quality"));
		// Kept apart from the device so that resetDevice leaves it; only disconnectG7 clears it.
		m_p_Camera = camera;

		CameraLive cameraLive = new CameraLive(camera);
		m_p_Device = cameraLive;
		cameraLive.start();
		m_Handler.post(m_ConnectionRunnable);
	}

	/**
	 * Stops the display machine and the device.
	 */
	public void resetDevice()
	{
		// The machine stops before the device, and the poll is removed, so no step or poll runs on
		// a stopped or replaced device. Both connect methods post m_ConnectionRunnable, so without
		// this removal a second 50 ms chain would start.
		stopG7();
		m_Handler.removeCallbacks(m_ConnectionRunnable);
		if (m_p_Device != null)
		{
			m_p_Device.stopThread();
			m_p_Device = null;
		}
	}

	public void disconnectG7()
	{
		resetDevice();
		m_p_Camera = null;
	}

	public Device getM_p_Device()
	{
		return m_p_Device;
	}

	public EbooBox getM_p_EbooBox()
	{
		return m_p_Device instanceof EbooBox ? (EbooBox) m_p_Device : null;
	}

	public CameraLive getM_p_CameraLive()
	{
		return m_p_Device instanceof CameraLive ? (CameraLive) m_p_Device : null;
	}

	public Camera getM_p_Camera()
	{
		return m_p_Camera;
	}

	public void setM_p_Camera(Camera camera)
	{
		m_p_Camera = camera;
	}

	public boolean isM_SettingMultiview()
	{
		return m_SettingMultiview;
	}

	public void setM_SettingMultiview(boolean settingMultiview)
	{
		m_SettingMultiview = settingMultiview;
	}

	/*******************************
	 * Display machines
	 *****************************/
	private void startG7(G7Display g7)
	{
		// Only one machine is stepped at a time: the previous chain is removed before the new one
		// is posted.
		stopG7();
		m_p_G7 = g7;
		m_Handler.post(m_G7Runnable);
	}

	public void singleViewG7()
	{
		// Nothing starts when no device is connected.
		if (m_p_Device instanceof EbooBox)
			startG7(new G7CameraEbooBox(this));
		else if (m_p_Device instanceof CameraLive)
			startG7(new G7CameraLive(this));
	}

	public void multiviewG7()
	{
		if (m_p_Device instanceof EbooBox)
		{
			((EbooBox) m_p_Device).synchroContext(m_p_Camera);
			startG7(new G7Multiview(this));
		}
	}

	public void cameraListG7()
	{
		// Only the stepping stops; the device stays connected.
		stopG7();
	}

	public void stopG7()
	{
		m_Handler.removeCallbacks(m_G7Runnable);
		m_p_G7 = null;
	}

	public void page()
	{
		// These control methods only raise a flag or set values on the running machine, and do
		// nothing when no machine of the needed type runs.
		if (m_p_G7 instanceof G7Multiview)
			((G7Multiview) m_p_G7).setM_f_Page(true);
	}

	public void rotation()
	{
		if (m_p_G7 != null)
			m_p_G7.setM_f_Rotation(true);
	}

	public void zoom(Point point, float factor, int width, int height)
	{
		if (m_p_G7 instanceof G7SingleView)
		{
			G7SingleView g7 = (G7SingleView) m_p_G7;
			g7.setM_Pt1(point);
			g7.setM_Zoom(factor);
			g7.setM_ViewWidth(width);
			g7.setM_ViewHeight(height);
			g7.setM_f_Zoom(true);
		}
	}

	public void slide(Point point1, Point point2, int width, int height)
	{
		if (m_p_G7 instanceof G7SingleView)
		{
			G7SingleView g7 = (G7SingleView) m_p_G7;
			g7.setM_Pt1(point1);
			g7.setM_Pt2(point2);
			g7.setM_ViewWidth(width);
			g7.setM_ViewHeight(height);
			g7.setM_f_Slide(true);
		}
	}

	public void snapshot()
	{
		if (m_p_G7 instanceof G7SingleView)
			((G7SingleView) m_p_G7).setM_f_Snapshot(true);
	}

	public void realTime()
	{
		if (m_p_G7 instanceof G7CameraEbooBox)
			((G7CameraEbooBox) m_p_G7).setM_f_RealTime(true);
	}

	public void calendar()
	{
		if (m_p_G7 instanceof G7CameraEbooBox)
			((G7CameraEbooBox) m_p_G7).setM_f_Calendar(true);
	}

	public void VCR()
	{
		if (m_p_G7 instanceof G7CameraEbooBox)
			((G7CameraEbooBox) m_p_G7).setM_f_VCR(true);
	}

	public void date(long date)
	{
		if (m_p_G7 instanceof G7CameraEbooBox)
		{
			((G7CameraEbooBox) m_p_G7).setM_Date(date);
			((G7CameraEbooBox) m_p_G7).setM_f_Date(true);
		}
	}
}
