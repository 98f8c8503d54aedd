/*
 * Connects to a camera and IO box and then runs one command at a time on its own thread, as a
 * state machine that passes through the loop every 10 ms. Starting from INIT, run() opens a
 * Protocol connection. On Wi-Fi it tries the loopback address first and falls back to host and
 * port. It then reads the version, checks the brand, logs in, lists the readable IOs and visible
 * cameras, and opens a session for each of them before settling in IDLE. Each public request
 * method works only while the state is IDLE: it sets m_ret to WAIT, stores its target and selects
 * a Q_ state. run() then sends the request, polls answer() in the matching R_ state until the
 * result is not WAIT, and returns to IDLE. Callers poll answer() for the outcome, and stopThread()
 * ends the loop after the current pass.
 */
package fr.norroto.library.device;

import android.graphics.Rect;

import fr.norroto.library.Application;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.protocol.Protocol;
import fr.norroto.library.networking.communication.protocol.ProtocolRealTime;
import fr.norroto.library.utils.Version;

import java.util.ArrayList;

public class EbooBox extends Device {

	/**
	 * Q_ states send one request and move to their R_ state, which polls the answer; IDLE is the
	 * only state in which isBusy() lets a new request in.
	 */
	public enum G7
	{
		IDLE,
		INIT,
		Q_TCP_CONNECT,
		R_TCP_CONNECT,
		Q_INFOS_VERSION,
		R_INFOS_VERSION,
		Q_TCP_CONNECT_LOOPBACK,
		R_TCP_CONNECT_LOOPBACK,
		Q_INFOS_VERSION_LOOPBACK,
		R_INFOS_VERSION_LOOPBACK,
		Q_BRAND,
		R_BRAND,
		Q_PRODUCT_CODE,
		R_PRODUCT_CODE,
		Q_CONNECTION_REQUEST,
		R_CONNECTION_REQUEST,
		Q_IO_LIST,
		R_IO_LIST,
		Q_OPEN_SESSION_IO,
		R_OPEN_SESSION_IO,
		Q_CAMERAS_LIST,
		R_CAMERAS_LIST,
		Q_OPEN_SESSION,
		R_OPEN_SESSION,
		Q_GET_IMAGE,
		R_GET_IMAGE,
		Q_TCP_CONNECT_REALTIME_STREAM,
		R_TCP_CONNECT_REALTIME_STREAM,
		Q_GET_LIVE_IMAGE_STREAM,
		R_GET_LIVE_IMAGE_STREAM,
		DISCONNECT_REALTIME_STREAM,
		Q_PTZ_SLIDE,
		R_PTZ_SLIDE,
		Q_PTZ_ZOOM,
		R_PTZ_ZOOM,
		Q_SNAPSHOT,
		R_SNAPSHOT,
		Q_SET_EVENT_MATRIX,
		R_SET_EVENT_MATRIX,
		Q_CLOSE_SESSION,
		R_CLOSE_SESSION,
        Q_IO_GET_VALUE,
        R_IO_GET_VALUE,
        Q_IO_SET_VALUE,
        R_IO_SET_VALUE,
	}
		
	/**
	 * Command connection, built in Q_TCP_CONNECT or Q_TCP_CONNECT_LOOPBACK; a failed loopback
	 * attempt stops it and sets it to null before the main address is tried.
	 */
	private Protocol m_p_Protocol;
	/**
	 * Must be non-null by the time run() reaches the loopback state, which calls equals on it; an
	 * empty value skips straight to m_Host.
	 */
	protected String m_IPLoopback;
	/**
	 * An empty value makes the loopback attempt reuse m_Port.
	 */
	protected String m_PortLoopback;
    private IO m_p_IO;
	private Camera m_p_Camera;
	protected boolean m_Wifi;
	
	/**
	 * One-element arrays act as out parameters: Protocol writes index 0, and the value is read
	 * once the matching answer() returns OK.
	 */
	private byte[] m_AppID = new byte[1];
	private byte[] m_BrandID = new byte[1];
	private String[] m_ProductCode = new String[1];
	private short m_ImageQuality;
	private short m_ZoomSensitivity;
	private boolean[] m_ConnectionStatus = new boolean[1];
	private Rect m_EventMatrix;
	/**
	 * One flag per cell of a 30-row by 40-column grid, laid out row by row, so cell (row, col) is
	 * at row*40+col.
	 */
	private boolean[] m_EventMatrixBoolean = new boolean[1200];
	
	private Version m_Version = new Version();
	
	private ArrayList<IO> m_IOList = new ArrayList<IO>();
	
	private ArrayList<Camera> m_CameraList = new ArrayList<Camera>();
	
	/**
	 * Starting in INIT makes run() begin the connection sequence as soon as the thread starts.
	 */
	private G7 m_G7=G7.INIT; 	
	/**
	 * Result of the last request, held at WAIT while one is pending; answer() returns it.
	 */
	private RET m_ret=RET.WAIT;
	private boolean m_f_StopThread=false;

	/**
	 * Set only after the session-opening pass over the camera list, or a single openSession(), has
	 * finished.
	 */
	private boolean m_f_CameraList_ready;
	/**
	 * Raised by stopRealTimeStream() from any thread, and acted on only when the loop is in IDLE.
	 */
	private boolean m_f_DisconnectRealTimeStream;
	private ProtocolRealTime m_p_ProtocolRealTime;

	/**
	 * Drives every state transition. Each pass handles the current state once, sleeps, then
	 * rereads the stop flag. When the loop ends, both connections are stopped and the address,
	 * credentials and camera list are set to null.
	 */
	@Override
	public void run()
	{	
		super.run();
		
		// Local copy, refreshed under the lock at the end of each pass, so the loop sees
		// stopThread() at most one pass late.
		boolean f_StopThread=m_f_StopThread;
		
		
		// Shared cursor: during connection it indexes the IO list and then the camera list while
		// sessions are opened; Q_SET_EVENT_MATRIX also reuses it as a grid index.
		int ii0 = 0;
		// Out buffers filled by managementSession and copied onto the IO or camera in the R_
		// state.
		int SessionID[] = new int[1];
		byte SessionStatus[] = new byte[1];
		
		String port;
		
		while(f_StopThread==false)
		{
			switch(m_G7)
			{
				// With no request pending, the only work is a stream disconnect that
				// stopRealTimeStream() asked for.
				case IDLE:
					if(m_f_DisconnectRealTimeStream==true)
						m_G7=G7.DISCONNECT_REALTIME_STREAM;
					break;
					
				case INIT:
					m_f_CameraList_ready=false;
					
					if(m_Wifi==true)
						m_G7=G7.Q_TCP_CONNECT_LOOPBACK;
					else
						m_G7=G7.Q_TCP_CONNECT;
					
                    break;
					
				case Q_TCP_CONNECT:
					m_p_Protocol=new Protocol(m_Host,m_Port);
					m_p_Protocol.start();
					m_p_Protocol.tcpConnect();
						
					m_G7=G7.R_TCP_CONNECT;
					break;
					
				// answer() values missing from a switch, WAIT in particular, leave the state as it
				// is, so the next pass polls again; every R_ state below follows this rule.
				case R_TCP_CONNECT:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK:
							// get infos version
							m_G7=G7.Q_INFOS_VERSION;
							
							break;
						case TIMEOUT:
						case ERROR:
						case NO_NETWORK:
							m_G7=G7.IDLE;				
							break;
					}
					break;
					
				case Q_INFOS_VERSION:
					m_p_Protocol.infosVersion(m_Version,m_AppID);
										
					m_G7=G7.R_INFOS_VERSION;
					break;
					
				case R_INFOS_VERSION:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK:
							m_G7=G7.Q_BRAND;
							break;
						case TIMEOUT:
						case ERROR:
						case CONNECTION_CLOSED:
							m_G7=G7.IDLE;
							break;
					}
					break;
					
				// An empty loopback IP skips the loopback attempt and goes straight to
				// m_Host:m_Port.
				case Q_TCP_CONNECT_LOOPBACK:
					if(m_IPLoopback.equals(""))
					{
						m_G7=G7.Q_TCP_CONNECT;
						break;
					}
					
					if(m_PortLoopback.equals(""))
						port = m_Port;
					else
						port = m_PortLoopback;
					
					m_p_Protocol=new Protocol(m_IPLoopback, port);
					m_p_Protocol.start();
					m_p_Protocol.tcpConnect(5000);
						
					m_G7=G7.R_TCP_CONNECT_LOOPBACK;
					break;
					
				case R_TCP_CONNECT_LOOPBACK:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK:
							// get infos version
							m_G7=G7.Q_INFOS_VERSION_LOOPBACK;
							
							break;
						case TIMEOUT:
						case ERROR:
						case CONNECTION_CLOSED:
							// The failed loopback protocol is stopped and set to null so
							// Q_TCP_CONNECT builds a fresh one; NO_NETWORK gives up instead of
							// falling back.
							if(m_p_Protocol!=null)
							{
								m_p_Protocol.stopThread();
								m_p_Protocol=null;
							}
							
							// passage au IP:Port
							m_G7=G7.Q_TCP_CONNECT;							
							break;
						case NO_NETWORK:
							m_G7=G7.IDLE;				
							break;
					}
					break;
					
				case Q_INFOS_VERSION_LOOPBACK:
					m_p_Protocol.infosVersion(m_Version,m_AppID);
										
					m_G7=G7.R_INFOS_VERSION_LOOPBACK;
					break;
					
				// Any failure to read the version over loopback also falls back to the main
				// address.
				case R_INFOS_VERSION_LOOPBACK:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK:
							m_G7=G7.Q_BRAND;
							break;
						case TIMEOUT:
						case ERROR:
						case CONNECTION_CLOSED:
							if(m_p_Protocol!=null)
							{
								m_p_Protocol.stopThread();
								m_p_Protocol=null;
							}
							
							// passage au IP:Port
							m_G7=G7.Q_TCP_CONNECT;							
							break;
					}
					break;
					
				case Q_BRAND:
					m_p_Protocol.brand(m_BrandID);
	    			
	    			m_G7=G7.R_BRAND;
					break;
					
				case R_BRAND:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK:
							// Accepted when the device brand equals the application's, or is 0 or
							// 0xF; for example, app brand 3 accepts device 3 but rejects device 5,
							// which ends in IDLE with INCOMPATIBLE_APPLICATION.
							boolean f_OK = true;
							if(m_BrandID[0] != Application.getM_BrandID() && m_BrandID[0] != 0 && m_BrandID[0] != 0xF) // si les deux nombre diffèrent, alors on a pas la bonne application
								f_OK = false;
							if(f_OK==true)
								m_G7=G7.Q_CONNECTION_REQUEST;
							else
							{
								m_ret=RET.INCOMPATIBLE_APPLICATION;
								m_G7=G7.IDLE;
							}
							break;
						case TIMEOUT: 
							m_G7=G7.IDLE;
							break;
						// ERROR resends the brand query; NO_DATA goes on to login without a brand
						// check.
						case ERROR:
							m_G7=G7.Q_BRAND;
							break;
						case CONNECTION_CLOSED:
							m_G7=G7.IDLE;
							break;						
						case NO_DATA:
							m_G7=G7.Q_CONNECTION_REQUEST;
							break;
					}
					break;
					
				case Q_PRODUCT_CODE:
					m_p_Protocol.productCode(m_ProductCode);
	    			
	    			m_G7=G7.R_PRODUCT_CODE;
					break;
					
				case R_PRODUCT_CODE:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK: 
							m_G7=G7.Q_CONNECTION_REQUEST;
							break;
						case TIMEOUT: 
							m_G7=G7.IDLE;
							break;
						case ERROR:
							m_G7=G7.Q_PRODUCT_CODE;
							break;
						case CONNECTION_CLOSED:
							m_G7=G7.IDLE;
							break;						
						case NO_DATA:
							m_G7=G7.Q_CONNECTION_REQUEST;
							break;
					}
					break;
					
				case Q_CONNECTION_REQUEST:
					m_p_Protocol.connectionRequest(m_Login,m_Password,m_ConnectionStatus);
					
					m_G7=G7.R_CONNECTION_REQUEST;
					break;
					
				case R_CONNECTION_REQUEST:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK:
							// The login answer can be OK while the device still refuses;
							// m_ConnectionStatus[0] decides, and a refusal ends in IDLE with
							// IDENTIFICATION_FAILED.
							if(m_ConnectionStatus[0]==true)
								m_G7=G7.Q_IO_LIST;
							else
							{
								m_ret=RET.IDENTIFICATION_FAILED;
								m_G7=G7.IDLE;
							}
							break;
						case TIMEOUT:
							m_G7=G7.IDLE;
							break;
						case ERROR:
							m_G7=G7.Q_CONNECTION_REQUEST;
							break;	
						case CONNECTION_CLOSED:
							m_G7=G7.IDLE;
							break;
					}
					break;
							
				case Q_IO_LIST:
					// Cleared before each request so that a resend after ERROR does not add the
					// same IOs twice.
					m_IOList.clear();
					m_p_Protocol.IOList(m_IOList);
	    			
	    			m_G7=G7.R_IO_LIST;
					break;
					
				case R_IO_LIST:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK: 
							// enleve les non lues
							for(ii0=m_IOList.size()-1;ii0>=0;ii0--)
							{
								if(m_IOList.get(ii0).isReadEnable()==false)
									m_IOList.remove(ii0);							
							}
							
							// With no readable IO, session opening is skipped and the camera list
							// is requested.
							if(m_IOList.size()>0)
							{
								ii0=0;
								m_G7=G7.Q_OPEN_SESSION_IO;
							}
							else
								m_G7=G7.Q_CAMERAS_LIST;
								
							break;
						case TIMEOUT: 
							m_G7=G7.IDLE;
							break;
						case ERROR:
							m_G7=G7.Q_IO_LIST;
							break;
						case CONNECTION_CLOSED:
							m_G7=G7.IDLE;
							break;
					}
					break;
					
				case Q_OPEN_SESSION_IO:						
					m_p_Protocol.managementSession(SessionID, SessionStatus, true);
	    			
	    			m_G7=G7.R_OPEN_SESSION_IO;
					break;
	
				case R_OPEN_SESSION_IO:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK: 
							// The session goes to the IO at ii0 before the index moves; ERROR
							// resends without moving, so the same IO is retried.
							final IO p_IO = m_IOList.get(ii0);
							p_IO.setM_SessionStatus(SessionStatus[0]);
							p_IO.setM_SessionID(SessionID[0]);
							
							ii0++;
							if(ii0<m_IOList.size())
								m_G7=G7.Q_OPEN_SESSION_IO;		// next IO
							else
								m_G7=G7.Q_CAMERAS_LIST;
							break;
						case TIMEOUT: 
							m_G7=G7.IDLE;
							break;
						case ERROR:
							m_G7=G7.Q_OPEN_SESSION_IO;
							break;
						case CONNECTION_CLOSED:
							m_G7=G7.IDLE;
							break;
					}
					break;
							
				case Q_CAMERAS_LIST:
					// Cleared so a resend after ERROR does not duplicate cameras.
					m_CameraList.clear();
					m_p_Protocol.camerasList(m_CameraList);
	    			
	    			m_G7=G7.R_CAMERAS_LIST;
					break;
					
				case R_CAMERAS_LIST:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK:
							// retrait camera non visible
							for(ii0=m_CameraList.size()-1;ii0>=0;ii0--)
							{
								final Camera p_Camera = m_CameraList.get(ii0);
								// update de la qualité
								p_Camera.setM_Quality(m_ImageQuality);
								if(p_Camera.isPilotable()==true && m_p_Protocol.getM_p_Version().compare("4.8.5")<1)
									p_Camera.setM_ZoomSensitivity(m_ZoomSensitivity);
									
								if(p_Camera.isVisible()==false)
									m_CameraList.remove(ii0);							
							}
							
							// No visible camera ends the sequence with NO_DATA, and
							// m_f_CameraList_ready stays false.
							if(m_CameraList.size()>0)
							{
								ii0=0;
								m_G7=G7.Q_OPEN_SESSION;
							}
							else
							{
								m_G7=G7.IDLE;
								m_ret=RET.NO_DATA;
							}
							break;
						case TIMEOUT: 
							m_G7=G7.IDLE;
							break;
						case ERROR:
							m_G7=G7.Q_CAMERAS_LIST;
							break;
						case CONNECTION_CLOSED:
							m_G7=G7.IDLE;
							break;
					}
					break;
							
				case Q_OPEN_SESSION:		
					m_p_Protocol.managementSession(SessionID, SessionStatus, true);
	    			
	    			m_G7=G7.R_OPEN_SESSION;
					break;
	
				case R_OPEN_SESSION:
					m_ret=m_p_Protocol.answer();
					switch(m_ret)
					{
						case OK: 
							// An openSession() request gives the session to its own camera. The
							// connection sequence, where m_p_Camera is still null, goes down the list.
							final Camera p_Camera = m_p_Camera!=null ? m_p_Camera : m_CameraList.get(ii0);
							p_Camera.setM_SessionStatus(SessionStatus[0]);
							p_Camera.setM_SessionID(SessionID[0]);
							
							ii0++;
							// With m_p_Camera set, only one session is opened and the list is
							// marked ready at once.
							if(m_p_Camera==null && ii0<m_CameraList.size())
								m_G7=G7.Q_OPEN_SESSION;		// next camera
							else
							{
								m_f_CameraList_ready=true;
								m_G7=G7.IDLE;
							}
							break;
						case TIMEOUT: 
							m_G7=G7.IDLE;
							break;
						case ERROR:
							m_G7=G7.Q_OPEN_SESSION;
							break;
						case CONNECTION_CLOSED:
							m_G7=G7.IDLE;
							break;
					}
					break;
							
				case Q_GET_IMAGE:
					// set les timestamp
					m_p_Camera.setM_TimeStamp(System.currentTimeMillis());
					m_p_Camera.setM_RequestedDate(m_p_Camera.getM_Date());
								
					if(m_p_Camera.isDisplayable()==true)
					{
						m_p_Protocol.getImage(m_p_Camera);
						m_G7=G7.R_GET_IMAGE;
					}
					else
					{
						// pas de visu
						m_ret=RET.OK;
						m_G7=G7.IDLE;
					}
					break;
					
				case R_GET_IMAGE:
					m_ret=m_p_Protocol.answer();
					// Any result other than WAIT, failures included, ends the request in IDLE.
					if(m_ret!=RET.WAIT)
						 m_G7=G7.IDLE;
					break;
					
				case Q_TCP_CONNECT_REALTIME_STREAM:
					// The stream connects to the same host and port as the command connection,
					// which may be the loopback one.
					m_p_ProtocolRealTime=new ProtocolRealTime(m_p_Protocol.getHost(),m_p_Protocol.getPort());
					m_p_ProtocolRealTime.start();
					m_p_ProtocolRealTime.tcpConnect();
						
					m_G7=G7.R_TCP_CONNECT_REALTIME_STREAM;
					break;
					
				case R_TCP_CONNECT_REALTIME_STREAM:
					m_ret=m_p_ProtocolRealTime.answer();
					switch(m_ret)
					{
						case OK:
							// WAIT is restored so the caller does not read the connect OK as the
							// image result.
							m_ret=RET.WAIT;
							m_G7=G7.Q_GET_LIVE_IMAGE_STREAM;
							break;
							
						case TIMEOUT:
						case ERROR:
							// The unconnected object is dropped, so the next stream request connects again.
							m_p_ProtocolRealTime.stopThread();
							m_p_ProtocolRealTime=null;
							m_G7=G7.IDLE;
							break;
							
						case NO_NETWORK:
							m_G7=G7.IDLE;
							break;	
					}
					break;
					
				case Q_GET_LIVE_IMAGE_STREAM:
					// The stream connection is opened on first use and kept open between requests;
					// a successful connect comes back here to send the request.
					if(m_p_ProtocolRealTime==null)
					{
						m_G7=G7.Q_TCP_CONNECT_REALTIME_STREAM;								
						break;
					}

					// set les timestamp
					m_p_Camera.setM_TimeStamp(System.currentTimeMillis());
					m_p_Camera.setM_RequestedDate(m_p_Camera.getM_Date());
										
					if(m_p_Camera.isDisplayable()==true)
					{
						m_p_ProtocolRealTime.getLiveImageStream(m_p_Camera, (byte)1);
						m_G7=G7.R_GET_LIVE_IMAGE_STREAM;												
					}
					else
					{
						// pas de visu
						m_ret=RET.OK;
						m_G7=G7.IDLE;
					}
					break;
					
				case R_GET_LIVE_IMAGE_STREAM:
					m_ret=m_p_ProtocolRealTime.answer();
					switch(m_ret)
					{
						// Failures close the stream so the next request reconnects.
						// DISCONNECT_REALTIME_STREAM then sets m_ret to OK.
						case TIMEOUT:
						case STREAM_CAMERA_DISCONNECTED:
						case STREAM_NOT_EXIST:
						case STREAM_NO_RIGHTS:
							m_ret=RET.WAIT;							
							m_G7=G7.DISCONNECT_REALTIME_STREAM;
							break;
							
						case OK:
							m_G7=G7.IDLE;
							break;
						
						case ERROR:
						case CONNECTION_CLOSED:
							m_G7=G7.DISCONNECT_REALTIME_STREAM;
							break;
					}
					break;
							
				case DISCONNECT_REALTIME_STREAM:
					// Also serves stopRealTimeStream(), so the pending flag is cleared whether or
					// not a stream existed.
					if(m_p_ProtocolRealTime!=null)
					{
						m_p_ProtocolRealTime.stopThread();
						m_p_ProtocolRealTime=null;
					}
					
					m_f_DisconnectRealTimeStream=false;
					
					m_ret=RET.OK;
					m_G7=G7.IDLE;
					break;
								
				case Q_PTZ_SLIDE:
					// Slide and zoom differ only in the 0 or 1 passed to cameraPiloting.
					m_p_Protocol.cameraPiloting(m_p_Camera,0);
					
					m_G7=G7.R_PTZ_SLIDE;
					break;
					
				case R_PTZ_SLIDE:
					m_ret=m_p_Protocol.answer();
					if(m_ret!=RET.WAIT)
						 m_G7=G7.IDLE;
					break;
					
				case Q_PTZ_ZOOM:
					m_p_Protocol.cameraPiloting(m_p_Camera,1);
	    								
					m_G7=G7.R_PTZ_ZOOM;
					break;
					
				case R_PTZ_ZOOM:
					m_ret=m_p_Protocol.answer();
					if(m_ret!=RET.WAIT)
						 m_G7=G7.IDLE;
					break;
					
				case Q_SNAPSHOT:
					m_p_Protocol.captureImage(m_p_Camera);
					
					m_G7=G7.R_SNAPSHOT;
					break;
					
				case R_SNAPSHOT:
					m_ret=m_p_Protocol.answer();
					if(m_ret!=RET.WAIT)
						 m_G7=G7.IDLE;
					break;
					
				case Q_SET_EVENT_MATRIX:
					// initialisation de la matrice boolean
					for (int jj0 = 0; jj0 < 30; jj0++) {
						for (int kk0 = 0; kk0 < 40; kk0++) {
							ii0 = jj0 * 40 + kk0;
							m_EventMatrixBoolean[ii0] = false;
							if (jj0 >= m_EventMatrix.top
									&& jj0 < m_EventMatrix.bottom
									&& kk0 >= m_EventMatrix.left
									&& kk0 < m_EventMatrix.right) {
								m_EventMatrixBoolean[ii0] = true;
							}
						}
					}
					
					m_p_Protocol.setEventMatrix(m_EventMatrixBoolean,m_p_Camera);
										
					m_G7=G7.R_SET_EVENT_MATRIX;
					break;
					
				case R_SET_EVENT_MATRIX:
					m_ret=m_p_Protocol.answer();
					if(m_ret!=RET.WAIT)
						 m_G7=G7.IDLE;
					break;
				
	            case Q_IO_GET_VALUE:
	                m_p_Protocol.getIOValue(m_p_IO);
	                
	                m_G7 = G7.R_IO_GET_VALUE;
	                break;
	                
	            case R_IO_GET_VALUE:
	                m_ret = m_p_Protocol.answer();
	                if(m_ret != RET.WAIT)
	                    m_G7 = G7.IDLE;
	                break;
	                
	            case Q_IO_SET_VALUE:
                    m_p_Protocol.setIOValue(m_p_IO);
                    
                    m_G7 = G7.R_IO_SET_VALUE;
                    break;
                    
	            case R_IO_SET_VALUE:
                    m_ret = m_p_Protocol.answer();
                    if(m_ret != RET.WAIT)
                        m_G7 = G7.IDLE;
                    break;
			}
			
			
			// The 10 ms sleep paces answer() polling; an interrupt is only printed and the loop
			// goes on.
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			synchronized (this)
			{
				f_StopThread=m_f_StopThread;
			}
		}
				
		
		// Reached only after stopThread(); both connections are stopped here and the fields are
		// set to null.
		if(m_p_Protocol!=null)
		{
			m_p_Protocol.stopThread(); // object protocol
			m_p_Protocol=null;
		}
		
		if(m_p_ProtocolRealTime!=null)
		{
			m_p_ProtocolRealTime.stopThread();
			m_p_ProtocolRealTime=null;
		}
		
		m_Host=null;
		m_Port=null;
		m_IPLoopback=null;
		m_PortLoopback=null;
		m_Login=null;
		m_Password=null;
		
		// After the thread ends, getM_CameraList() and synchroContext() see a null list.
		m_CameraList=null;
	}

	/**
	 * Only raises the flag; run() leaves the loop after its current pass and does the cleanup
	 * itself.
	 */
	@Override
	public synchronized void stopThread()
	{
		m_f_StopThread=true;
	}
	
	/**
	 * WAIT while the request is pending, otherwise the final result of the last request or
	 * connection step.
	 */
	@Override
	public synchronized RET answer()
	{
		return m_ret;
	}

	/**
	 * Like every request method, returns false and changes nothing unless the state is IDLE. On
	 * success, run() opens one session for this camera only.
	 */
	public synchronized boolean openSession(Camera p_Camera)
	{
		boolean b_request_launched = true;
		
		if(isBusy()==false)
		{
			m_ret=RET.WAIT;
			
			m_p_Camera=p_Camera;
			
			m_G7=G7.Q_OPEN_SESSION;
		}
		else
			b_request_launched = false;
		return b_request_launched;
	}
	
	public synchronized boolean getImage(Camera p_Camera)
	{
		boolean b_request_launched = true;
		
		if(isBusy()==false)
		{
			m_ret=RET.WAIT;
			
			m_p_Camera=p_Camera;
			
			m_G7=G7.Q_GET_IMAGE;
		}		
		else
			b_request_launched = false;
		
		return b_request_launched;
	}

	public synchronized boolean getLiveImageStreamForCamera(Camera p_Camera) {
		boolean b_request_launched = true;
		
		if(isBusy() == false)
		{
			m_ret = RET.WAIT;
			
			m_p_Camera = p_Camera;
			
			// A version compare result below 1 against "4.7.2" selects the real-time stream;
			// otherwise a single image is requested. A command connection must already exist.
			if(m_p_Protocol.getM_p_Version().compare("4.7.2") < 1)
				m_G7 = G7.Q_GET_LIVE_IMAGE_STREAM;
			else
				m_G7 = G7.Q_GET_IMAGE;
		}		
		else
			b_request_launched = false;
		
		return b_request_launched;
	}
	
	public synchronized boolean PTZSlide(Camera p_Camera)
	{
		boolean b_request_launched = true;
		
		if(isBusy()==false)
		{
			m_ret=RET.WAIT;
			
			m_p_Camera=p_Camera;
			
			m_G7=G7.Q_PTZ_SLIDE;
		}	
		else
			b_request_launched = false;
		
		return b_request_launched;
	}
	public synchronized boolean PTZZoom(Camera p_Camera)
	{
		boolean b_request_launched = true;
		
		if(isBusy()==false)
		{
			m_ret=RET.WAIT;
			
			m_p_Camera=p_Camera;
			
			m_G7=G7.Q_PTZ_ZOOM;
		}	
		else
			b_request_launched = false;
		
		return b_request_launched;
	}
	public synchronized boolean snapshot(Camera p_Camera)
	{
		boolean b_request_launched = true;
		
		if(isBusy()==false)
		{
			m_ret=RET.WAIT;
			
			m_p_Camera=p_Camera;
			
			m_G7=G7.Q_SNAPSHOT;
		}	
		else
			b_request_launched = false;
		
		return b_request_launched;
	}
	
	/**
	 * The Rect is kept and read by run() when the grid is built, so it must not change until
	 * answer() leaves WAIT.
	 */
	public boolean setEventMatrix(Rect EventMatrix,Camera p_Camera)
	{
		boolean b_request_launched = true;
		
		if(isBusy()==false)
		{
			m_ret=RET.WAIT;
			
			m_EventMatrix = EventMatrix;
			
			m_p_Camera=p_Camera;
			
			m_G7=G7.Q_SET_EVENT_MATRIX;
		}	
		else
			b_request_launched = false;
		
		return b_request_launched;
	}
	
	/**
	 * Always returns true; the stream is closed once the loop is next in IDLE, and m_ret becomes
	 * OK.
	 */
	public boolean stopRealTimeStream()
	{
		m_f_DisconnectRealTimeStream=true;
		
		return true;
	}
	
	/**
	 * The IO is stored for Q_IO_GET_VALUE; the result comes through answer().
	 */
	public boolean getValueForIO(IO p_IO) {
        boolean b_request_launched = true;
        
        if(isBusy()==false)
        {
            m_ret=RET.WAIT;
            
            m_p_IO=p_IO;
                        
            m_G7=G7.Q_IO_GET_VALUE;
        }
        else
            b_request_launched = false;
        
        return b_request_launched;
    }
	
	public boolean setValueForIO(IO p_IO) {
        boolean b_request_launched = true;
        
        if(isBusy()==false)
        {
            m_ret=RET.WAIT;
            
            m_p_IO=p_IO;
                        
            m_G7=G7.Q_IO_SET_VALUE;
        }
        else
            b_request_launched = false;
        
        return b_request_launched;
    }
	
	/**
	 * Copies mode, display mode, dates and a copy of the VCR context from the given camera to
	 * every other camera in the list; cameras equal to it are left alone, and a null argument does
	 * nothing.
	 */
	public void synchroContext(Camera p_Camera) {
		if(p_Camera != null)
		{
			for(int ii0 = 0; ii0 < m_CameraList.size(); ii0++)
			{
				final Camera p_Camera2 = m_CameraList.get(ii0);
				if(p_Camera2.equals(p_Camera) == false)
				{
					p_Camera2.setM_Mode(p_Camera.getM_Mode());
					p_Camera2.setM_DisplayMode(p_Camera.getM_DisplayMode());
					p_Camera2.setM_Date(p_Camera.getM_Date());
					p_Camera2.setM_RequestedDate(p_Camera.getM_RequestedDate());
					p_Camera2.setM_VCRContext(p_Camera.getM_VCRContext().copy());
				}
			}
		}
	}
	
	/**
	 * Any state other than IDLE counts as busy, INIT and the whole connection sequence included.
	 */
	private boolean isBusy()
	{
		boolean ret=true;
		
		if(m_G7==G7.IDLE)
			ret=false;
		
		return ret;
	}
	
	public RET getM_ret() {
		return m_ret;
	}

	public void setM_ret(RET m_ret) {
		this.m_ret = m_ret;
	}

	public int getM_ImageQuality() {
		return m_ImageQuality;
	}

	public void setM_ImageQuality(short m_ImageQuality) {
		this.m_ImageQuality = m_ImageQuality;
	}

	public ArrayList<Camera> getM_CameraList() {
		return m_CameraList;
	}

	/**
	 * Replaces the list that run() and synchroContext() work on.
	 */
	public void setM_CameraList(
			ArrayList<Camera> m_CameraList) {
		this.m_CameraList = m_CameraList;
	}
	
	@Override
	public G7 getM_G7() {
		return m_G7;
	}

	/**
	 * Sets the state directly, with none of the WAIT set-up that the request methods perform.
	 */
	public void setM_G7(G7 m_G7) {
		this.m_G7 = m_G7;
	}
	
	/**
	 * Meaningful only after the login answer; before that it holds the array's initial false.
	 */
	public boolean isM_ConnectionStatus() {
		return m_ConnectionStatus[0];
	}

	public String getM_ProductCode() {
		return m_ProductCode[0];
	}
	
	public boolean isM_f_CameraList_ready() {
		return m_f_CameraList_ready;
	}
	
	public boolean isM_f_StopThread() {
		return m_f_StopThread;
	}

	public void setM_f_StopThread(boolean mFStopThread) {
		m_f_StopThread = mFStopThread;
	}
	
	public ArrayList<IO> getM_IOList() {
		return m_IOList;
	}
	
	public void setM_IPLoopback(String m_IPLoopback) {
		this.m_IPLoopback = m_IPLoopback;
	}
	
	public String getM_PortLoopback() {
		return m_PortLoopback;
	}

	public void setM_PortLoopback(String m_PortLoopback) {
		this.m_PortLoopback = m_PortLoopback;
	}
	
	public void setM_Wifi(boolean m_Wifi) {
		this.m_Wifi = m_Wifi;
	}

	public short getM_ZoomSensitivity() {
		return m_ZoomSensitivity;
	}

	public void setM_ZoomSensitivity(short m_ZoomSensitivity) {
		this.m_ZoomSensitivity = m_ZoomSensitivity;
	}
}
