/*
 * Runs one Eboo server connection on its own thread, one request at a time. A public call, made
 * under this object's lock, stores the request's parameters and puts the request in the single
 * slot m_Request with the result set to WAIT. run() takes the request, writes the header and body
 * into SocketStream's buffer and sends them, checks the echoed header, then reads the status and
 * body into the caller's arrays or objects. Only after that does it publish the result. tcpConnect
 * must succeed before any other request, and one socket failure marks the connection broken for
 * good.
 */
package fr.norroto.library.networking.communication.protocol;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.IO;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;
import fr.norroto.library.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Main connection to an Eboo server. Like ProtocolRealTime, one call queues one request, run()
 * sends it and reads its answer, and answer() stays WAIT until the result is set. The values that
 * a request fills (arrays, lists, camera, IO) are written before its result.
 *
 * WIRE FORMAT
 * Numbers are big-endian (DataOutputStream), strings are writeUTF (2-byte length, modified UTF-8).
 *
 * Request: header 'o' 'b' 'o' 'o' 0x02, command (word); bytes 0 and 1, as ProtocolRealTime sends
 * them; then the command's body.
 * Answer: the same 7-byte header (the request's command), a status byte, then the body. Status 0 is
 * OK, 1 "no data" (NO_DATA: no brand, no product code, snapshot refused), anything else ERROR.
 * Image answers (commands 8 and 24) use the image statuses of ProtocolRealTime instead.
 *
 *	cmd	request										request body / answer body (status 0)
 *	1	infosVersion(Version, appId)				- / version string "a.b.c", application id (byte)
 *	2	brand(brandId)								- / brand id (byte)
 *	3	productCode(code)							- / product code (string)
 *	4	connectionRequest(login, password, ok)		login, password (strings) / accepted (bool)
 *	5	IOList(list)								- / count (word), per IO: identifier (int),
 *													name (string), type (byte, the bits IOAdapter
 *													reads), rights (byte: 1 readable, 2 writable)
 *	6	managementSession(id, status, open)			open (bool), session id (int, the one to close)
 *													/ session id (int), session status (byte)
 *	7	camerasList(list)							- / count (word), per camera: identifier (int),
 *													name (string), rights (byte, Camera.RIGHT_*:
 *													visible, displayable, consultable, exportable,
 *													pilotable = PTZ)
 *	8	getImage(camera)							camera id (int), session id (int), mode (byte,
 *													0 live, 1/2 next/previous image, 3/4
 *													next/previous event, 5 image at the date, 7
 *													image at or after it, 8 backward play, 9
 *													forward play faster than x1), date (long, local
 *													wall time in ms), quality, width, height,
 *													centre x, centre y (0..1000), zoom (words),
 *													rotation (byte) / an image frame
 *	9	cameraPiloting(camera, type)				camera id, session id (ints), type (byte: 0
 *													slide, 1 zoom), PTZ x, y, z (ints) / -
 *	10	captureImage(camera)						camera id, session id (ints) / length (int),
 *													JPEG bytes
 *	11	setEventMatrix(cells, camera)				camera id, session id (ints), 150 bytes: the
 *													1200 cells (row * 40 + column), cell 0 in bit 7
 *													of the first byte / -
 *	12	getIOValue(io)								IO id, session id (ints) / status (bool, false:
 *													no value), value (double, 8 bytes least
 *													significant first: readJAVADoubleReversed)
 *	13	setIOValue(io)								IO id, session id (ints), value (double, 8
 *													bytes least significant first:
 *													writeJAVADoubleBufferedReversed) / -
 *	24	ProtocolRealTime, on its own connection		camera id (int), 1 start / 0 stop (byte),
 *													quality, width, height, centre x, centre y,
 *													zoom (words), rotation (byte) / image frames
 *													until the stop, then a frame of status 0
 *
 * Image frame: header, status (0 no image / end of stream, 1 image, 2 no such camera, 3 no rights,
 * 4 camera disconnected); with status 1: format (byte, 0 JPEG), date (long), image width, height
 * (words), sub-image count (byte), per sub-image: offset x, offset y (words), length (int), JPEG.
 *
 * Results: OK; TIMEOUT when the server stops answering (SocketStream's read timeout); ERROR for a
 * refused request, an answer that is not the request's, a failed connect or a broken socket;
 * CONNECTION_CLOSED when the server closed the connection, and for every request after any of
 * these socket failures (the stream is then out of step); NO_DATA as above. NO_NETWORK is not
 * given here: the Application checks the network before connecting.
 */
public class Protocol extends Thread {
	/**
	 * IDLE means no pending request. TCP_CONNECT is handled directly by run(); each other value
	 * maps to one exchange through execute().
	 */
	private enum Request { IDLE, TCP_CONNECT, INFOS_VERSION, BRAND, PRODUCT_CODE, CONNECTION_REQUEST, IO_LIST, MANAGEMENT_SESSION, CAMERAS_LIST, GET_IMAGE, CAMERA_PILOTING, CAPTURE_IMAGE, SET_EVENT_MATRIX, IO_GET_VALUE, IO_SET_VALUE }

	/**
	 * Command numbers go into the last two header bytes. The answer must echo the same number, or
	 * sendAndReadStatus rejects it.
	 */
	private static final short CMD_INFOS_VERSION = 1;
	private static final short CMD_BRAND = 2;
	private static final short CMD_PRODUCT_CODE = 3;
	private static final short CMD_CONNECTION_REQUEST = 4;
	private static final short CMD_IO_LIST = 5;
	private static final short CMD_MANAGEMENT_SESSION = 6;
	private static final short CMD_CAMERAS_LIST = 7;
	private static final short CMD_GET_IMAGE = 8;
	private static final short CMD_CAMERA_PILOTING = 9;
	private static final short CMD_CAPTURE_IMAGE = 10;
	private static final short CMD_SET_EVENT_MATRIX = 11;
	private static final short CMD_IO_GET_VALUE = 12;
	private static final short CMD_IO_SET_VALUE = 13;

	/**
	 * Only these two statuses get their own result. Any other status byte becomes ERROR through
	 * statusRet; image answers are read with their own statuses instead.
	 */
	private static final byte STATUS_OK = 0;
	private static final byte STATUS_NO_DATA = 1;

	/**
	 * Used only by this thread once constructed. It is disconnected and set to null when run()
	 * leaves its loop.
	 */
	private SocketStream m_p_SocketStream;
	private String m_Host;
	private String m_Port;
	private boolean m_f_StopThread;
	// Set after a socket failure: every later request answers CONNECTION_CLOSED
	private boolean m_f_Broken;
	/**
	 * m_Request and m_Ret are shared with the calling threads and are only touched under this
	 * object's lock.
	 */
	private Request m_Request;
	private RET m_Ret;
	private Version m_p_Version;
	/**
	 * Zero means connect() without an explicit timeout.
	 */
	private int m_ConnectTimeout;

	// Parameters of the queued request
	private byte[] m_AppID;
	/**
	 * The one-element arrays are out-parameters. The exchange writes index 0, and the caller
	 * should read it only once answer() has left WAIT.
	 */
	private byte[] m_BrandID;
	private String[] m_ProductCode;
	private String m_Login;
	private String m_Password;
	private boolean[] m_Accepted;
	private ArrayList<IO> m_IOList;
	private int[] m_SessionID;
	private byte[] m_SessionStatus;
	private boolean m_f_Open;
	private ArrayList<Camera> m_CameraList;
	private Camera m_p_Camera;
	private int m_PilotingType;
	private boolean[] m_EventMatrix;
	private IO m_p_IO;

	/**
	 * Only creates the stream and does not connect. Until tcpConnect succeeds, isConnected() is
	 * false, so every other request answers CONNECTION_CLOSED.
	 */
	public Protocol(String host, String port) {
		m_Host = host;
		m_Port = port;
		m_p_SocketStream = new SocketStream(host, port);
		m_p_Version = new Version();
		m_Request = Request.IDLE;
		m_Ret = RET.WAIT;
		m_f_StopThread = false;
		m_f_Broken = false;
	}

	@Override
	public void run() {
		super.run();

		boolean f_stop = m_f_StopThread;
		Request request;
		RET ret;

		while ( !f_stop ) {
			// Taking the request and resetting the slot under the lock runs each queued request
			// once. A request queued while an exchange runs waits in the slot for the next turn.
			synchronized(this) {
				request = m_Request;
				m_Request = Request.IDLE;
			}

			if ( request != Request.IDLE ) {
				// A connect needs no open stream. Every other request is refused before anything
				// is written if the stream is broken or not connected.
				if ( request == Request.TCP_CONNECT )
					ret = connect();
				else if ( m_f_Broken || !m_p_SocketStream.isConnected() )
					ret = RET.CONNECTION_CLOSED;
				else
					ret = execute(request);

				// The result is published only after the exchange has written its out-values.
				// Because callers read answer() under the same lock, they then see those values.
				synchronized(this) {
					m_Ret = ret;
				}
			}

			try {
				// The 1 ms pause keeps the idle loop from spinning. An interrupt is only printed,
				// and the loop carries on.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The stop flag is read only between turns, so an exchange in progress finishes before
			// the thread ends.
			synchronized(this) {
				f_stop = m_f_StopThread;
			}
		}

		if ( m_p_SocketStream != null ) {
			m_p_SocketStream.disconnect();
			m_p_SocketStream = null;
		}
	}

	public synchronized void stopThread() {
		m_f_StopThread = true;
	}

	/**
	 * Returns WAIT from the moment a request is queued until run() publishes its result. That
	 * result then stays until the next request.
	 */
	public synchronized RET answer() {
		return m_Ret;
	}

	/*
	 * Requests: each one queues itself and sets the result to WAIT
	 */
	public synchronized void tcpConnect() {
		// Zero selects the plain connect() path.
		tcpConnect(0);
	}

	/**
	 * timeoutMs bounds the connect and every later read; 0 keeps SocketStream's 60 s.
	 */
	public synchronized void tcpConnect(int timeoutMs) {
		m_ConnectTimeout = timeoutMs;
		queue(Request.TCP_CONNECT);
	}

	public synchronized void infosVersion(Version version, byte[] appId) {
		// Replaces the constructor's Version. version.parse() fills this object, which
		// getM_p_Version() then returns.
		m_p_Version = version;
		m_AppID = appId;
		queue(Request.INFOS_VERSION);
	}

	public synchronized void brand(byte[] brandId) {
		m_BrandID = brandId;
		queue(Request.BRAND);
	}

	public synchronized void productCode(String[] productCode) {
		m_ProductCode = productCode;
		queue(Request.PRODUCT_CODE);
	}

	public synchronized void connectionRequest(String login, String password, boolean[] accepted) {
		m_Login = login;
		m_Password = password;
		m_Accepted = accepted;
		queue(Request.CONNECTION_REQUEST);
	}

	/**
	 * Received IOs are appended to the caller's list without clearing it, so reusing a filled list
	 * adds the entries again.
	 */
	public synchronized void IOList(ArrayList<IO> ioList) {
		m_IOList = ioList;
		queue(Request.IO_LIST);
	}

	/**
	 * open: a new session, whose id and status are written in sessionId[0] and sessionStatus[0];
	 * otherwise closes the session sessionId[0].
	 */
	public synchronized void managementSession(int[] sessionId, byte[] sessionStatus, boolean open) {
		m_SessionID = sessionId;
		m_SessionStatus = sessionStatus;
		m_f_Open = open;
		queue(Request.MANAGEMENT_SESSION);
	}

	/**
	 * Cameras are appended the same way, without clearing the list first.
	 */
	public synchronized void camerasList(ArrayList<Camera> cameraList) {
		m_CameraList = cameraList;
		queue(Request.CAMERAS_LIST);
	}

	/**
	 * The same Camera both supplies the request's fields and receives the frame on the run thread.
	 */
	public synchronized void getImage(Camera camera) {
		m_p_Camera = camera;
		queue(Request.GET_IMAGE);
	}

	/**
	 * type 0 slide, 1 zoom, with the camera's PTZ x, y, z
	 */
	public synchronized void cameraPiloting(Camera camera, int type) {
		m_p_Camera = camera;
		m_PilotingType = type;
		queue(Request.CAMERA_PILOTING);
	}

	public synchronized void captureImage(Camera camera) {
		m_p_Camera = camera;
		queue(Request.CAPTURE_IMAGE);
	}

	/**
	 * The array is read when run() executes the request, not when this is called, so later changes
	 * to it before then are sent.
	 */
	public synchronized void setEventMatrix(boolean[] eventMatrix, Camera camera) {
		m_EventMatrix = eventMatrix;
		m_p_Camera = camera;
		queue(Request.SET_EVENT_MATRIX);
	}

	public synchronized void getIOValue(IO io) {
		m_p_IO = io;
		queue(Request.IO_GET_VALUE);
	}

	public synchronized void setIOValue(IO io) {
		m_p_IO = io;
		queue(Request.IO_SET_VALUE);
	}

	/**
	 * There is one slot. A second call before run() takes the first overwrites it, along with
	 * shared parameters such as m_p_Camera.
	 */
	private void queue(Request request) {
		m_Ret = RET.WAIT;
		m_Request = request;
	}

	/*
	 * Exchanges, run on this thread
	 */
	private RET connect() {
		if ( m_ConnectTimeout > 0 )
			return m_p_SocketStream.connectWithTimeout(m_ConnectTimeout);
		return m_p_SocketStream.connect();
	}

	private RET execute(Request request) {
		RET ret;
		switch( request ) {
			case INFOS_VERSION :		ret = exchangeInfosVersion(); break;
			case BRAND :				ret = exchangeBrand(); break;
			case PRODUCT_CODE :			ret = exchangeProductCode(); break;
			case CONNECTION_REQUEST :	ret = exchangeConnectionRequest(); break;
			case IO_LIST :				ret = exchangeIOList(); break;
			case MANAGEMENT_SESSION :	ret = exchangeManagementSession(); break;
			case CAMERAS_LIST :			ret = exchangeCamerasList(); break;
			case GET_IMAGE :			ret = exchangeGetImage(); break;
			case CAMERA_PILOTING :		ret = exchangeCameraPiloting(); break;
			case CAPTURE_IMAGE :		ret = exchangeCaptureImage(); break;
			case SET_EVENT_MATRIX :		ret = exchangeSetEventMatrix(); break;
			case IO_GET_VALUE :			ret = exchangeIOGetValue(); break;
			case IO_SET_VALUE :			ret = exchangeIOSetValue(); break;
			// Reached only for IDLE or TCP_CONNECT, which run() never passes here.
			default :					ret = RET.ERROR; break;
		}
		return ret;
	}

	private static byte[] header(short command) {
		// High byte first. Command 13, for example, gives 'o','b','o','o',2,0x00,0x0D.
		return new byte[] { (byte)'o', (byte)'b', (byte)'o', (byte)'o', (byte)2, (byte)(command >> 8), (byte)command };
	}

	/**
	 * Queues the header of a request; the body follows buffered and sendBuffer() sends it.
	 */
	private RET writeHeader(short command) {
		RET ret = m_p_SocketStream.writeBuffered(header(command));
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAByteBuffered((byte)1);
		// The first failed write's result is returned, and the later writes are skipped.
		return ret;
	}

	/**
	 * Sends the queued request, then reads the answer's header and status into status[0].
	 */
	private RET sendAndReadStatus(short command, byte[] status) {
		// If the send fails, the method returns without reading anything.
		RET ret = m_p_SocketStream.sendBuffer();
		if ( ret != RET.OK )
			return ret;

		byte[] expected = header(command);
		byte[] one = new byte[1];
		int[] count = new int[1];
		boolean f_match = true;
		// All seven bytes are read even after a mismatch, so the whole header is consumed before
		// the queue is flushed.
		for ( int i = 0; i < expected.length; i++ ) {
			// A read can return OK with zero bytes. It is retried until a byte arrives or the read
			// fails, for example with TIMEOUT.
			do {
				count[0] = 0;
				ret = m_p_SocketStream.read(one, count);
			} while ( ret == RET.OK && count[0] == 0 );
			if ( ret != RET.OK )
				return ret;
			if ( one[0] != expected[i] )
				f_match = false;
		}
		// The ERROR returned here reaches ioFailure in the caller, so an answer to the wrong
		// request also marks the connection broken.
		if ( !f_match ) {
			// Not the answer to this request: drop what was received
			m_p_SocketStream.flushReadQueue();
			return RET.ERROR;
		}
		// The status byte is read only after a matching header.
		return m_p_SocketStream.readJAVAByte(status);
	}

	/**
	 * Result of a request from its answer's status
	 */
	private static RET statusRet(byte status) {
		// For example, status 7 gives ERROR.
		if ( status == STATUS_OK )
			return RET.OK;
		if ( status == STATUS_NO_DATA )
			return RET.NO_DATA;
		return RET.ERROR;
	}

	/**
	 * A socket failure leaves the stream out of step: later requests answer CONNECTION_CLOSED.
	 */
	private RET ioFailure(RET ret) {
		// Refusals returned by statusRet never come through here, so an ERROR or NO_DATA status
		// from the server keeps the connection usable.
		if ( ret == RET.TIMEOUT || ret == RET.ERROR || ret == RET.CONNECTION_CLOSED )
			m_f_Broken = true;
		return ret;
	}

	private RET exchangeInfosVersion() {
		byte[] status = new byte[1];
		String[] version = new String[1];
		RET ret = writeHeader(CMD_INFOS_VERSION);
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_INFOS_VERSION, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		// A non-zero status ends the request before the body, so no body is read.
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		ret = m_p_SocketStream.readJAVAString(version);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.readJAVAByte(m_AppID);
		if ( ret != RET.OK )
			return ioFailure(ret);
		// The version is parsed only once both the string and the application id have been read.
		m_p_Version.parse(version[0]);
		return RET.OK;
	}

	private RET exchangeBrand() {
		byte[] status = new byte[1];
		RET ret = writeHeader(CMD_BRAND);
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_BRAND, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		ret = m_p_SocketStream.readJAVAByte(m_BrandID);
		if ( ret != RET.OK )
			return ioFailure(ret);
		return RET.OK;
	}

	private RET exchangeProductCode() {
		byte[] status = new byte[1];
		RET ret = writeHeader(CMD_PRODUCT_CODE);
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_PRODUCT_CODE, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		ret = m_p_SocketStream.readJAVAString(m_ProductCode);
		if ( ret != RET.OK )
			return ioFailure(ret);
		return RET.OK;
	}

	private RET exchangeConnectionRequest() {
		byte[] status = new byte[1];
		RET ret = writeHeader(CMD_CONNECTION_REQUEST);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAStringBuffered(m_Login);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAStringBuffered(m_Password);
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_CONNECTION_REQUEST, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		// accepted[0] holds the server's verdict. A status 0 with accepted false still returns OK,
		// so the caller must check the flag.
		ret = m_p_SocketStream.readJAVABool(m_Accepted);
		if ( ret != RET.OK )
			return ioFailure(ret);
		return RET.OK;
	}

	private RET exchangeIOList() {
		byte[] status = new byte[1];
		short[] count = new short[1];
		int[] identifier = new int[1];
		String[] name = new String[1];
		byte[] type = new byte[1];
		byte[] rights = new byte[1];
		RET ret = writeHeader(CMD_IO_LIST);
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_IO_LIST, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		ret = m_p_SocketStream.readJAVAWord(count);
		// Each IO is added only once all four of its fields are read. A failure partway leaves the
		// earlier IOs in the caller's list.
		for ( int i = 0; ret == RET.OK && i < count[0]; i++ ) {
			ret = m_p_SocketStream.readJAVAInt(identifier);
			if ( ret == RET.OK )
				ret = m_p_SocketStream.readJAVAString(name);
			if ( ret == RET.OK )
				ret = m_p_SocketStream.readJAVAByte(type);
			if ( ret == RET.OK )
				ret = m_p_SocketStream.readJAVAByte(rights);
			if ( ret == RET.OK ) {
				IO io = new IO();
				io.setM_Identifier(identifier[0]);
				io.setM_Name(name[0]);
				// Masking keeps the type positive: a byte 0x88, read as -120, is stored as 136.
				io.setM_Type(type[0] & 0xFF);
				// Only the readable bit is kept. The writable bit (2) is not stored on the IO.
				io.setM_ReadEnable((rights[0] & 1) != 0);
				m_IOList.add(io);
			}
		}
		if ( ret != RET.OK )
			return ioFailure(ret);
		return RET.OK;
	}

	private RET exchangeManagementSession() {
		byte[] status = new byte[1];
		RET ret = writeHeader(CMD_MANAGEMENT_SESSION);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVABoolBuffered(m_f_Open);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_f_Open ? 0 : m_SessionID[0]);
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_MANAGEMENT_SESSION, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		ret = m_p_SocketStream.readJAVAInt(m_SessionID);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.readJAVAByte(m_SessionStatus);
		if ( ret != RET.OK )
			return ioFailure(ret);
		return RET.OK;
	}

	private RET exchangeCamerasList() {
		byte[] status = new byte[1];
		short[] count = new short[1];
		int[] identifier = new int[1];
		String[] name = new String[1];
		byte[] rights = new byte[1];
		RET ret = writeHeader(CMD_CAMERAS_LIST);
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_CAMERAS_LIST, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		ret = m_p_SocketStream.readJAVAWord(count);
		for ( int i = 0; ret == RET.OK && i < count[0]; i++ ) {
			ret = m_p_SocketStream.readJAVAInt(identifier);
			if ( ret == RET.OK )
				ret = m_p_SocketStream.readJAVAString(name);
			if ( ret == RET.OK )
				ret = m_p_SocketStream.readJAVAByte(rights);
			if ( ret == RET.OK ) {
				Camera camera = new Camera();
				camera.setM_Identifier(identifier[0]);
				camera.setM_Name(name[0]);
				// The rights byte is stored unmasked, as Camera.RIGHT_* bits.
				camera.setM_Rights(rights[0]);
				m_CameraList.add(camera);
			}
		}
		if ( ret != RET.OK )
			return ioFailure(ret);
		return RET.OK;
	}

	private RET exchangeGetImage() {
		byte[] status = new byte[1];
		RET ret = writeHeader(CMD_GET_IMAGE);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_SessionID());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Mode());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVALongBuffered(m_p_Camera.getM_Date());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate());
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_GET_IMAGE, status);
		if ( ret != RET.OK )
			return ioFailure(ret);

		// Earlier sub-images are cleared before the status is examined, so any non-image answer
		// leaves the list empty.
		ArrayList<Map<String, Object>> underImage = m_p_Camera.getM_UnderImage();
		for ( int i = 0; i < underImage.size(); i++ )
			underImage.get(i).clear();
		underImage.clear();

		// Same statuses as the live stream (see ProtocolRealTime)
		switch( status[0] ) {
			// Status 4 sets the camera status to 3. Every other status except 1 sets it to 0. Both
			// return OK without reading a body.
			case 1 :
				break;
			case 4 :
				m_p_Camera.setM_Status((byte)3);
				return RET.OK;
			default :
				m_p_Camera.setM_Status((byte)0);
				return RET.OK;
		}

		byte[] format = new byte[1];
		long[] date = new long[1];
		short[] width = new short[1];
		short[] height = new short[1];
		byte[] nbUnders = new byte[1];
		short[] offsetX = new short[1];
		short[] offsetY = new short[1];
		int[] len = new int[1];
		ret = m_p_SocketStream.readJAVAByte(format);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.readJAVALong(date);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.readJAVAWord(width);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.readJAVAWord(height);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.readJAVAByte(nbUnders);
		// Masking reads the count as unsigned: 0xC8 means 200 sub-images, not -56.
		for ( int i = 0; ret == RET.OK && i < (nbUnders[0] & 0xFF); i++ ) {
			ret = m_p_SocketStream.readJAVAWord(offsetX);
			if ( ret == RET.OK )
				ret = m_p_SocketStream.readJAVAWord(offsetY);
			if ( ret == RET.OK )
				ret = m_p_SocketStream.readJAVAInt(len);
			// A negative length is turned into ERROR before the array is allocated.
			if ( ret == RET.OK && len[0] < 0 )
				ret = RET.ERROR;
			if ( ret == RET.OK ) {
				byte[] img = new byte[len[0]];
				ret = m_p_SocketStream.readFully(img);
				if ( ret == RET.OK ) {
					// Readers fetch sub-images by these keys: offsetX and offsetY (Short), size
					// (Integer) and buffer (byte[]).
					HashMap<String, Object> hm = new HashMap<String, Object>(0);
					hm.put("offsetX", offsetX[0]);
					hm.put("offsetY", offsetY[0]);
					hm.put("size", len[0]);
					hm.put("buffer", img);
					underImage.add(hm);
				}
			}
		}
		if ( ret != RET.OK )
			return ioFailure(ret);

		// The camera's status, format, date and size change only after the whole frame has been
		// read. A failure partway can still leave part of the sub-image list filled.
		m_p_Camera.setM_Status((byte)1);
		m_p_Camera.setM_Format(format[0]);
		m_p_Camera.setM_Date(date[0]);
		m_p_Camera.setM_ImageWidth(width[0]);
		m_p_Camera.setM_ImageHeight(height[0]);
		return RET.OK;
	}

	private RET exchangeCameraPiloting() {
		byte[] status = new byte[1];
		RET ret = writeHeader(CMD_CAMERA_PILOTING);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_SessionID());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAByteBuffered((byte)m_PilotingType);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_X());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_Y());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_Z());
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_CAMERA_PILOTING, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		// The answer has no body, so its status alone gives the result.
		return statusRet(status[0]);
	}

	private RET exchangeCaptureImage() {
		byte[] status = new byte[1];
		int[] len = new int[1];
		RET ret = writeHeader(CMD_CAPTURE_IMAGE);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_SessionID());
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_CAPTURE_IMAGE, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		ret = m_p_SocketStream.readJAVAInt(len);
		if ( ret == RET.OK && len[0] < 0 )
			ret = RET.ERROR;
		byte[] jpeg = null;
		if ( ret == RET.OK ) {
			jpeg = new byte[len[0]];
			ret = m_p_SocketStream.readFully(jpeg);
		}
		if ( ret != RET.OK )
			return ioFailure(ret);
		// The buffer is reset and written only after the full JPEG has arrived, so a failed
		// capture leaves its previous content.
		m_p_Camera.getM_FileBuffer().reset();
		m_p_Camera.getM_FileBuffer().write(jpeg, 0, jpeg.length);
		return RET.OK;
	}

	private RET exchangeSetEventMatrix() {
		byte[] status = new byte[1];
		// (n + 7) / 8 rounds up: 1200 cells give 150 bytes, and 10 cells give 2 bytes with the
		// last 6 bits at zero.
		byte[] cells = new byte[(m_EventMatrix.length + 7) / 8];
		for ( int i = 0; i < m_EventMatrix.length; i++ ) {
			if ( m_EventMatrix[i] )
				cells[i / 8] |= (byte)(0x80 >> (i % 8));
		}
		RET ret = writeHeader(CMD_SET_EVENT_MATRIX);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_SessionID());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeBuffered(cells);
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_SET_EVENT_MATRIX, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		return statusRet(status[0]);
	}

	private RET exchangeIOGetValue() {
		byte[] status = new byte[1];
		boolean[] valid = new boolean[1];
		double[] value = new double[1];
		RET ret = writeHeader(CMD_IO_GET_VALUE);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_IO.getM_Identifier());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_IO.getM_SessionID());
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_IO_GET_VALUE, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		if ( status[0] != STATUS_OK )
			return statusRet(status[0]);
		ret = m_p_SocketStream.readJAVABool(valid);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.readJAVADoubleReversed(value);
		if ( ret != RET.OK )
			return ioFailure(ret);
		// Compared before setM_Status overwrites the old status.
		boolean f_StatusChanged = m_p_IO.getM_Status() != valid[0];
		m_p_IO.setM_Status(valid[0]);
		// A status change alone must redraw the row too: the value then counts as changed
		if ( f_StatusChanged )
			m_p_IO.setM_Value(Double.NaN);
		m_p_IO.setM_Value(value[0]);
		return RET.OK;
	}

	private RET exchangeIOSetValue() {
		byte[] status = new byte[1];
		RET ret = writeHeader(CMD_IO_SET_VALUE);
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_IO.getM_Identifier());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_IO.getM_SessionID());
		if ( ret == RET.OK )
			ret = m_p_SocketStream.writeJAVADoubleBufferedReversed(m_p_IO.getM_SetValue());
		if ( ret == RET.OK )
			ret = sendAndReadStatus(CMD_IO_SET_VALUE, status);
		if ( ret != RET.OK )
			return ioFailure(ret);
		return statusRet(status[0]);
	}

	public Version getM_p_Version() {
		return m_p_Version;
	}

	public String getHost() {
		return m_Host;
	}

	public String getPort() {
		return m_Port;
	}
}
