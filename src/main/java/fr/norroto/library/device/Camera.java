/*
 * Holds everything the app knows about one camera: identity and connection settings, the session,
 * the image parameters to request, the PTZ position, the display mode and dates, and the last
 * image answer. Most members are plain accessors. The logic lies in the rights bitmask tests, the
 * lookup in the manufacturer table, the change flag that the quality, size, centre and zoom
 * setters raise only on a real change, and the synchronized bitmap handoff. In that handoff,
 * setting a bitmap raises a flag that isM_f_NewImage reads and clears in one locked step.
 */
package fr.norroto.library.device;

import android.graphics.Bitmap;

import fr.norroto.library.vcr.VCRContext;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * One camera: a camera of an Eboo server (filled from the server's camera list) or a live IP
 * camera (filled from the database).
 *
 * Rights (m_Rights), one bit each, as the server sends them per camera in its camera list:
 *	RIGHT_VISIBLE		0x01	the camera is listed
 *	RIGHT_DISPLAYABLE	0x02	its images may be shown
 *	RIGHT_CONSULTABLE	0x04	calendar and VCR playback allowed
 *	RIGHT_EXPORTABLE	0x08	snapshot allowed
 *	RIGHT_PILOTABLE		0x10	PTZ allowed
 * A live camera gets its rights from setM_Ptz(ptz): visible, displayable, exportable, not
 * consultable, pilotable when its ptz flag is set.
 *
 * Image status (m_Status): 0 no image, 1 image (sub-images in m_UnderImage), 2 filtered camera
 * (nothing to show), 3 camera disconnected.
 */
public class Camera
{
	/*						*/
	/*		TYPES			*/
	/*						*/

	public enum DISPLAY_MODE
	{
		REAL_TIME,
		CALENDAR,
		VCR
	}

	public enum MANUFACTURER
	{
		/**
		 * Ids come from MANUFACTURER_LIST, which names these constants, so reordering them here
		 * does not change any id.
		 */
		ACTI,
		ARECONT_VISION,
		AXIS,
		CANON,
		MOBOTIX,
		SONY,
		ETROVISION
	}

	public enum VIDEO_FORMAT
	{
		MJPEG,
		JPEG
	}

	/**
	 * The (manufacturer, video format) pairs; manufacturer_id is the index in this list
	 */
	private static final Object[][] MANUFACTURER_LIST =
	{
		{ MANUFACTURER.ACTI, 			VIDEO_FORMAT.MJPEG },	// 0
		{ MANUFACTURER.ARECONT_VISION, 	VIDEO_FORMAT.MJPEG },	// 1
		{ MANUFACTURER.AXIS, 			VIDEO_FORMAT.MJPEG },	// 2
		{ MANUFACTURER.CANON, 			VIDEO_FORMAT.MJPEG },	// 3
		{ MANUFACTURER.MOBOTIX, 		VIDEO_FORMAT.MJPEG },	// 4
		{ MANUFACTURER.SONY, 			VIDEO_FORMAT.MJPEG },	// 5
		{ MANUFACTURER.ARECONT_VISION, 	VIDEO_FORMAT.JPEG },	// 6
		{ MANUFACTURER.CANON, 			VIDEO_FORMAT.JPEG },	// 7
		{ MANUFACTURER.SONY, 			VIDEO_FORMAT.JPEG },	// 8
		{ MANUFACTURER.ETROVISION, 		VIDEO_FORMAT.JPEG }		// 9
	};

	/**
	 * Each right test masks one bit, so any other bits in the received byte are ignored.
	 */
	public static final byte	RIGHT_VISIBLE		= 0x01;
	public static final byte	RIGHT_DISPLAYABLE	= 0x02;
	public static final byte	RIGHT_CONSULTABLE	= 0x04;
	public static final byte	RIGHT_EXPORTABLE	= 0x08;
	public static final byte	RIGHT_PILOTABLE		= 0x10;


	/*						*/
	/*		PROPERTY		*/
	/*						*/

	private	String			m_Name;
	private	int				m_Identifier;			/* Identifiant sur le serveur	*/
	/**
	 * Starts at 0, so a new camera has no rights until setM_Rights or setM_Ptz is called.
	 */
	private	byte			m_Rights;

	/* Camera live */
	private	String			m_Host;
	/**
	 * Kept as text, as given, and never parsed here.
	 */
	private	String			m_Port;
	private	String			m_Login;
	private	String			m_Password;
	/**
	 * Both fields stay null until setManufacturer receives a valid id.
	 */
	private	MANUFACTURER	m_ManufacturerID;
	private	VIDEO_FORMAT	m_VideoFormat;

	/* Session */
	private	int				m_SessionID;
	private	byte			m_SessionStatus;

	/* Parametres de l'image demandee */
	private	short			m_Quality;
	private	short			m_ZoomSensitivity;
	private	short			m_Width;
	private	short			m_Height;
	private	short			m_CenterX;
	private	short			m_CenterY;
	private	short			m_Zoom;
	private	byte			m_Rotate;
	private	double			m_AspectRatio;
	private	boolean			m_f_ParameterChanged;	/* un parametre du flux temps reel a change */

	/* PTZ */
	private	int				m_PTZ_X;
	private	int				m_PTZ_Y;
	private	int				m_PTZ_Z;

	/* Mode */
	private	byte			m_Mode;
	/**
	 * A new camera starts in real time.
	 */
	private	DISPLAY_MODE	m_DisplayMode = DISPLAY_MODE.REAL_TIME;
	private	long			m_Date;					/* heure locale en millisecondes	*/
	private	long			m_RequestedDate;
	private	long			m_TimeStamp;
	/**
	 * Each camera gets its own context; the getter hands out this object itself, and
	 * setM_VCRContext replaces it.
	 */
	private	VCRContext		m_VCRContext = new VCRContext();

	/* Image recue */
	private	byte			m_Status;
	private	byte			m_Format;
	private	short			m_ImageWidth;
	private	short			m_ImageHeight;
	private	int				m_ImageRef;
	/**
	 * The getter returns this list itself, so a change made through it is seen by every reader; it
	 * starts empty, giving a sub-image count of 0.
	 */
	private	ArrayList<Map<String, Object>> m_UnderImage = new ArrayList<Map<String, Object>>();
	private	ByteArrayOutputStream m_FileBuffer = new ByteArrayOutputStream();
	private	Bitmap			m_ImageBitmap;
	/**
	 * Read and written only in synchronized methods, together with m_ImageBitmap.
	 */
	private	boolean			m_f_NewImage;
	private	boolean			m_f_Eligible;


	/*						*/
	/*		RIGHTS			*/
	/*						*/

	public boolean isVisible() {
		// Example: rights 0x0B give true here and for isDisplayable and isExportable, but false
		// for isConsultable, since 0x0B & 0x04 is 0.
		return (m_Rights & RIGHT_VISIBLE) != 0;
	}

	public boolean isDisplayable() {
		return (m_Rights & RIGHT_DISPLAYABLE) != 0;
	}

	public boolean isConsultable() {
		return (m_Rights & RIGHT_CONSULTABLE) != 0;
	}

	public boolean isExportable() {
		return (m_Rights & RIGHT_EXPORTABLE) != 0;
	}

	public boolean isPilotable() {
		return (m_Rights & RIGHT_PILOTABLE) != 0;
	}

	public void setM_Rights(byte m_Rights) {
		this.m_Rights = m_Rights;
	}

	/**
	 * Rights of a live camera: visible, displayable, exportable, not consultable, pilotable when
	 * p_f_PTZ is set
	 */
	public void setM_Ptz(boolean p_f_PTZ) {
		// With p_f_PTZ true this gives 0x01|0x02|0x08|0x10 = 0x1B, and with false it gives 0x0B;
		// either way it overwrites any rights set before.
		m_Rights = (byte)(RIGHT_VISIBLE | RIGHT_DISPLAYABLE | RIGHT_EXPORTABLE | (p_f_PTZ ? RIGHT_PILOTABLE : 0));
	}

	/**
	 * Sets the manufacturer and the video format from a manufacturer_id (index in
	 * MANUFACTURER_LIST); an unknown id changes nothing
	 */
	public void setManufacturer(int p_ManufacturerID) {
		// Id 6 gives ARECONT_VISION with JPEG; -1 or 10 leave both fields as they were, which is
		// null if no valid id was ever given.
		if (p_ManufacturerID >= 0 && p_ManufacturerID < MANUFACTURER_LIST.length)
		{
			m_ManufacturerID	= (MANUFACTURER) MANUFACTURER_LIST[p_ManufacturerID][0];
			m_VideoFormat		= (VIDEO_FORMAT) MANUFACTURER_LIST[p_ManufacturerID][1];
		}
	}


	/*						*/
	/*		IMAGE			*/
	/*						*/

	/**
	 * Number of sub-images received
	 */
	public int getM_NbImage() {
		// Reflects the list as it stands, so the count is 0 before any answer has filled it.
		return m_UnderImage.size();
	}

	/**
	 * True when a bitmap was set since the last call (the caller shows it)
	 */
	public synchronized boolean isM_f_NewImage() {
		// Reading and clearing under the lock means a concurrent setM_ImageBitmap lands either
		// before this call, and is reported now, or after it, and is reported by the next call.
		boolean l_f_NewImage = m_f_NewImage;
		m_f_NewImage = false;
		return l_f_NewImage;
	}

	public synchronized Bitmap getM_ImageBitmap() {
		return m_ImageBitmap;
	}

	public synchronized void setM_ImageBitmap(Bitmap m_ImageBitmap) {
		this.m_ImageBitmap = m_ImageBitmap;
		// Raised even for a null bitmap, so the caller learns of that change too.
		m_f_NewImage = true;
	}

	/**
	 * The server has no image to show for this filtered camera
	 */
	public boolean isFilterNoImage() {
		// Only status 2 counts; a disconnected camera (status 3) or one with no image (status 0)
		// returns false.
		return m_Status == 2;
	}

	/**
	 * Counter text: m_Date (local wall time kept as epoch millis) as a date and time
	 */
	public String getM_DateDescription() {
		// Short date with medium time, in the device's default locale.
		DateFormat l_Format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		// m_Date already holds local wall time, so formatting in UTC prints it without a zone
		// shift: 3600000 prints 01:00:00 on 1 January 1970 in every device zone.
		l_Format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return l_Format.format(new Date(m_Date));
	}


	/*						*/
	/*		SET/GET			*/
	/*						*/

	public String getM_Name() {
		return m_Name;
	}

	public void setM_Name(String m_Name) {
		this.m_Name = m_Name;
	}

	public int getM_Identifier() {
		return m_Identifier;
	}

	public void setM_Identifier(int m_Identifier) {
		this.m_Identifier = m_Identifier;
	}

	public String getM_Host() {
		return m_Host;
	}

	public void setM_Host(String m_Host) {
		this.m_Host = m_Host;
	}

	public String getM_Port() {
		return m_Port;
	}

	public void setM_Port(String m_Port) {
		this.m_Port = m_Port;
	}

	public String getM_Login() {
		return m_Login;
	}

	public void setM_Login(String m_Login) {
		this.m_Login = m_Login;
	}

	public String getM_Password() {
		return m_Password;
	}

	public void setM_Password(String m_Password) {
		this.m_Password = m_Password;
	}

	public MANUFACTURER getM_ManufacturerID() {
		return m_ManufacturerID;
	}

	public VIDEO_FORMAT getM_VideoFormat() {
		return m_VideoFormat;
	}

	public int getM_SessionID() {
		return m_SessionID;
	}

	public void setM_SessionID(int m_SessionID) {
		this.m_SessionID = m_SessionID;
	}

	public byte getM_SessionStatus() {
		return m_SessionStatus;
	}

	public void setM_SessionStatus(byte m_SessionStatus) {
		this.m_SessionStatus = m_SessionStatus;
	}

	public short getM_Quality() {
		return m_Quality;
	}

	public void setM_Quality(short m_Quality) {
		// Compared before assigning, so setting the same value leaves the flag as it was; no
		// setter ever lowers it.
		if (this.m_Quality != m_Quality)
			m_f_ParameterChanged = true;
		this.m_Quality = m_Quality;
	}

	public short getM_ZoomSensitivity() {
		return m_ZoomSensitivity;
	}

	public void setM_ZoomSensitivity(short m_ZoomSensitivity) {
		// Not compared: a change of zoom sensitivity does not raise the change flag.
		this.m_ZoomSensitivity = m_ZoomSensitivity;
	}

	public short getM_Width() {
		return m_Width;
	}

	public void setM_Width(short m_Width) {
		if (this.m_Width != m_Width)
			m_f_ParameterChanged = true;
		this.m_Width = m_Width;
	}

	public short getM_Height() {
		return m_Height;
	}

	public void setM_Height(short m_Height) {
		if (this.m_Height != m_Height)
			m_f_ParameterChanged = true;
		this.m_Height = m_Height;
	}

	public short getM_CenterX() {
		return m_CenterX;
	}

	public void setM_CenterX(short m_CenterX) {
		if (this.m_CenterX != m_CenterX)
			m_f_ParameterChanged = true;
		this.m_CenterX = m_CenterX;
	}

	public short getM_CenterY() {
		return m_CenterY;
	}

	public void setM_CenterY(short m_CenterY) {
		if (this.m_CenterY != m_CenterY)
			m_f_ParameterChanged = true;
		this.m_CenterY = m_CenterY;
	}

	public short getM_Zoom() {
		return m_Zoom;
	}

	public void setM_Zoom(short m_Zoom) {
		if (this.m_Zoom != m_Zoom)
			m_f_ParameterChanged = true;
		this.m_Zoom = m_Zoom;
	}

	public byte getM_Rotate() {
		return m_Rotate;
	}

	/**
	 * Stored without raising the change flag.
	 */
	public void setM_AspectRatio(double m_AspectRatio) {
		this.m_AspectRatio = m_AspectRatio;
	}

	/**
	 * True when a parameter sent with the real-time stream request (quality, size, centre, zoom)
	 * changed since the flag was cleared
	 */
	public boolean isM_f_ParameterChanged() {
		return m_f_ParameterChanged;
	}

	/**
	 * The only way to lower the change flag; every setter that watches a parameter only ever
	 * raises it.
	 */
	public void setM_f_ParameterChanged(boolean m_f_ParameterChanged) {
		this.m_f_ParameterChanged = m_f_ParameterChanged;
	}

	public int getM_PTZ_X() {
		return m_PTZ_X;
	}

	public void setM_PTZ_X(int m_PTZ_X) {
		this.m_PTZ_X = m_PTZ_X;
	}

	public int getM_PTZ_Y() {
		return m_PTZ_Y;
	}

	public void setM_PTZ_Y(int m_PTZ_Y) {
		this.m_PTZ_Y = m_PTZ_Y;
	}

	public int getM_PTZ_Z() {
		return m_PTZ_Z;
	}

	public void setM_PTZ_Z(int m_PTZ_Z) {
		this.m_PTZ_Z = m_PTZ_Z;
	}

	public byte getM_Mode() {
		return m_Mode;
	}

	public void setM_Mode(byte m_Mode) {
		this.m_Mode = m_Mode;
	}

	public DISPLAY_MODE getM_DisplayMode() {
		return m_DisplayMode;
	}

	public void setM_DisplayMode(DISPLAY_MODE m_DisplayMode) {
		this.m_DisplayMode = m_DisplayMode;
	}

	public long getM_Date() {
		return m_Date;
	}

	public void setM_Date(long m_Date) {
		this.m_Date = m_Date;
	}

	public long getM_RequestedDate() {
		return m_RequestedDate;
	}

	public void setM_RequestedDate(long m_RequestedDate) {
		this.m_RequestedDate = m_RequestedDate;
	}

	public long getM_TimeStamp() {
		return m_TimeStamp;
	}

	public void setM_TimeStamp(long m_TimeStamp) {
		this.m_TimeStamp = m_TimeStamp;
	}

	public VCRContext getM_VCRContext() {
		return m_VCRContext;
	}

	public void setM_VCRContext(VCRContext m_VCRContext) {
		this.m_VCRContext = m_VCRContext;
	}

	public byte getM_Status() {
		return m_Status;
	}

	public void setM_Status(byte m_Status) {
		this.m_Status = m_Status;
	}

	public void setM_Format(byte m_Format) {
		this.m_Format = m_Format;
	}

	public short getM_ImageWidth() {
		return m_ImageWidth;
	}

	public void setM_ImageWidth(short m_ImageWidth) {
		this.m_ImageWidth = m_ImageWidth;
	}

	public short getM_ImageHeight() {
		return m_ImageHeight;
	}

	public void setM_ImageHeight(short m_ImageHeight) {
		this.m_ImageHeight = m_ImageHeight;
	}

	public void setM_ImageRef(int m_ImageRef) {
		this.m_ImageRef = m_ImageRef;
	}

	/**
	 * Sub-images of the last answer: "offsetX", "offsetY" (Short), "size" (Integer), "buffer"
	 * (byte[])
	 */
	public ArrayList<Map<String, Object>> getM_UnderImage() {
		return m_UnderImage;
	}

	/**
	 * Filled by the snapshot answer
	 */
	public ByteArrayOutputStream getM_FileBuffer() {
		return m_FileBuffer;
	}

	public boolean isM_f_Eligible() {
		return m_f_Eligible;
	}

	public void setM_f_Eligible(boolean m_f_Eligible) {
		this.m_f_Eligible = m_f_Eligible;
	}
}
