/*
 * Runs a worker-thread state machine that keeps a camera connection open, fetches images from it,
 * and sends pan/tilt/zoom commands. The loop in run() drives the states, and each step method
 * returns the next state through setState. Callers move the machine with getImage, PTZSlide and
 * PTZZoom, and read the outcome through answer(), which stays WAIT until a step finishes. m_state
 * and m_Ret are shared between the worker thread and callers, and are guarded by this object's
 * lock in the synchronized methods.
 */
package fr.norroto.library.device;

import android.graphics.Bitmap;

import fr.norroto.library.codec.Codec;
import fr.norroto.library.codec.CodecJPEG;
import fr.norroto.library.codec.CodecMJPEG;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;
import fr.norroto.library.utils.Base64Coder;

public class CameraLive extends Device
{
	/*						*/
	/*		PROPERTY		*/
	/*						*/

	private	G7 			 	m_state;		/* Machine a etat 	*/

	/**
	 * Non-null only between a successful tcpConnect and the next disconnect; get_Image treats null
	 * as an error.
	 */
	private	Codec			m_p_Codec;		/* Codec image		*/

	/**
	 * WAIT while a request is pending, otherwise the outcome of the last finished step.
	 */
	private	RET				m_Ret;			/* Code retour		*/

	/**
	 * Set by stopThread and copied under the lock by run after each pass.
	 */
	private	boolean			m_f_StopThread;

	/**
	 * Supplies the host, credentials and PTZ values to every step and receives decoded bitmaps; it
	 * is dropped when run ends.
	 */
	private	Camera			m_p_Camera;


	/*						*/
	/*		CONSTRUCTOR		*/
	/*						*/

	/**
	 * Constructor
	 * 
	 * @param	p_Camera
	 */
	public CameraLive(Camera p_Camera)
	{
		m_p_Camera 		= p_Camera;
		
		// Copies the camera's connection settings into the Device fields, though the steps below
		// read them again from m_p_Camera.
		setM_Host(p_Camera.getM_Host());
		setM_Port(p_Camera.getM_Port());
		setM_Login(p_Camera.getM_Login());
		setM_Password(p_Camera.getM_Password());
		
		// Starting in INIT makes the first pass drop any codec before connecting.
		m_state = G7.INIT;	
		
		m_Ret = RET.WAIT;
		
		m_f_StopThread = false;
	}


	/*						*/
	/*		RUN				*/
	/*						*/

	/**
	 * Est execute automatiquement quand la methode start est appelee
	 * 
	 */
	@Override
	public void run()
	{
		super.run();
		
		// Only the local copy is tested, so a stop request takes effect after the current step and
		// the 15 ms pause.
		boolean f_StopThread = m_f_StopThread;
				
		while (!f_StopThread)
		{
			/*	Execution de la machine a etat	*/
			switch(m_state)
			{
				case INIT:
					// INIT also serves as the recovery state: get_Image falls back here on a codec
					// error, so the old codec is stopped before reconnecting.
					disconnect();
					m_Ret    = RET.WAIT;
					m_state = G7.TCP_CONNECT;
					break;

				case TCP_CONNECT:
					setState(tcpConnect());
					break;
		
				case GET_IMAGE:
					setState(get_Image());
					break;
					
				case PTZ_SLIDE:
					setState(PTZ_Slide());
					break;
					
				case PTZ_ZOOM:
					setState(PTZ_Zoom());
					break;
					
				default:
					break;
			}		
	
			try
			{
				// Paces the loop; an interrupt only prints its trace and the loop carries on.
				Thread.sleep(15);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			synchronized (this) 
			{
				f_StopThread = m_f_StopThread;
			}
		}
		
		// Runs once the loop ends, so the codec is stopped even if the machine was mid-stream.
		disconnect();
				
		m_p_Camera = null;
	}
	

	/*						*/
	/*		P U B L I C		*/
	/*						*/
	
	/**
	 * Stop the thread
	 * 
	 */
	@Override
	public synchronized void stopThread() 
	{	
		m_f_StopThread = true;		
	}
	
	/**
	 * ask TCP connection
	 * 
	 * @return	next state: GET_IMAGE if connection is done, IDLE otherwise
	 */
	private G7 tcpConnect()
	{
		String 	Resquest = null;
		
		// Each call opens a fresh socket. It is handed to the MJPEG codec, or closed once the host
		// has been resolved for the JPEG case.
		SocketStream p_Socket = new SocketStream(m_p_Camera.getM_Host(), m_p_Camera.getM_Port());
		
		/*	Connexion au serveur			*/
		RET Ret = p_Socket.connect();
		if (Ret == RET.OK)
		{
			/*	Construction de la requete	*/
			String Header = "";
			
			Header += "Host: " + p_Socket.getM_HostResolved() + 	"\r\n";
	
			// Basic credentials are added only when the login or the password is non-empty.
			if (!m_p_Camera.getM_Login().equals("") || !m_p_Camera.getM_Password().equals("") )
			{
				Header += "Authorization: Basic " + 
											 Base64Coder.encodeString( m_p_Camera.getM_Login() + ":" +
											 m_p_Camera.getM_Password() )+ "\r\n";
			}
	
			switch (m_p_Camera.getM_VideoFormat())
			{
				case MJPEG:
					switch (m_p_Camera.getM_ManufacturerID())
					{
						case ACTI:  
							// %-64s left-pads to at least 64 characters, and every space becomes
							// NUL, giving two fixed fields of raw bytes in place of an HTTP
							// request.
							Resquest = String.format("%-64s",m_p_Camera.getM_Login()).replace(' ', '\0');
							Resquest += String.format("%-64s",m_p_Camera.getM_Password()).replace(' ', '\0');
		
							break;
		
						case ARECONT_VISION:  
							Resquest = "GET /mjpeg HTTP/1.1" 			+ "\r\n" +
									   "Connection: keep-alive"			+ "\r\n" +
									   Header											+
									   "\r\n";
							break;
		
						case AXIS:
							Resquest = "GET /axis-cgi/mjpg/video.cgi HTTP/1.1" 	+ "\r\n" +
									   "Connection: keep-alive"					+ "\r\n" +
									   Header													+
									   "\r\n";
		
							break;
		
						case CANON:  
	 						Resquest = "GET /-wvhttp-01-/GetOneShot?frame_count=0 HTTP/1.1" + "\r\n" +
									   "Connection: keep-alive"									+ "\r\n" +
									   Header																+
									   "\r\n";
							break;
		
						case MOBOTIX:
							Resquest = "GET /cgi-bin/faststream.jpg?stream=full&fps=0 HTTP/1.1" 	+ "\r\n" +
									   "Connection: keep-alive"											+ "\r\n" +
									   Header																		+
									   "\r\n";
							break;
		
						case SONY:
							Resquest = "GET /image HTTP/1.1" 		+ "\r\n" +
									   "Connection: keep-alive"	+ "\r\n" +
									   Header									+
									   "\r\n";
							break;
					}
					
					/*	Instanciation du codec MJPEG		*/
					m_p_Codec = new CodecMJPEG(p_Socket); // code JPEG image
					m_p_Codec.startCodec();
					
					/* 	Envoie de la requete 				*/
					Ret = p_Socket.write(Resquest.getBytes());
					break;
		
					
				case JPEG:
					switch (m_p_Camera.getM_ManufacturerID())
					{
						case ARECONT_VISION:  
							Resquest = "GET /image HTTP/1.1" 		+ "\r\n" +
									   "Connection: keep-alive"	+ "\r\n" +
									   Header									+
									   "\r\n";
							break;
	
						case CANON:  
							Resquest = "GET /-wvhttp-01-/GetOneShot HTTP/1.1" 			+ "\r\n" +
									   "Connection: keep-alive"									+ "\r\n" +
									   Header																+
									   "\r\n";
							break;
	
						case SONY:
							Resquest = "GET /oneshotimage.jpg HTTP/1.1" 			+ "\r\n" +
									   "Connection: keep-alive"							+ "\r\n" +
									   Header																+
									   "\r\n";
							break;
							
						case ETROVISION:
							Resquest = "GET /config/jpeg.cgi HTTP/1.1" 				+ "\r\n" +
									   "Connection: keep-alive"						+ "\r\n" +
									   Header																+
									   "\r\n";
							break;
					}
					/*	Le codec JPEG ouvre ses propres connexions	*/
					p_Socket.disconnect();
	
					/*	Instanciation du codec JPEG		*/
					m_p_Codec = new CodecJPEG(m_p_Camera.getM_Host(), m_p_Camera.getM_Port(), Resquest); // code JPEG image
					m_p_Codec.startCodec();
					break;
			}
		}
		
		// On OK the result is reset to WAIT and streaming begins; any other result is published
		// and the machine parks in IDLE.
		switch(Ret)
		{
			case OK:
				m_Ret	= RET.WAIT;
				return G7.GET_IMAGE;
		
			default:
				m_Ret	= Ret;
				return G7.IDLE;		
		}
	}

	/**
	 * Request an image
	 * 
	 */
	public synchronized void getImage()
	{
		// Resetting the result first lets setState tell this fresh request apart from a step that
		// just finished in IDLE.
		m_Ret 	= RET.WAIT;
		m_state = G7.GET_IMAGE;
	}
	
	/**
	 * Request a PTZ slide
	 * 
	 */
	public synchronized void PTZSlide()
	{
		m_Ret 	= RET.WAIT;
		m_state = G7.PTZ_SLIDE;
	}

	/**
	 * Request a PTZ zoom
	 * 
	 */
	public synchronized void PTZZoom()
	{
		m_Ret 	= RET.WAIT;
		m_state = G7.PTZ_ZOOM;
	}
	
	
	/**
	 * Next state of a step. A step that ends in IDLE has set its result first, so a result back to
	 * WAIT is a request made meanwhile, which keeps its state
	 * 
	 * @param	state
	 */
	private synchronized void setState(G7 state)
	{
		if (state != G7.IDLE || m_Ret != RET.WAIT)
			m_state = state;
	}
	
	/**
	 * TCP disconnection
	 * 
	 */
	private void disconnect()
	{
		if (m_p_Codec != null)
		{
			m_p_Codec.stopCodec();
			m_p_Codec = null;
		}
	}
	

	/**
	 * get image
	 * 
	 * @return	next state of the state machine
	 */
	private G7 get_Image()
	{
		RET			Ret   		= RET.ERROR;
		// Starts from the current state, so a WAIT outcome leaves the machine in GET_IMAGE to poll
		// again on the next pass.
		G7     		state 	= m_state;
		
		/*	Interrogation du codec				*/
		if (m_p_Codec != null)
			Ret = m_p_Codec.answer();
		if (Ret == RET.OK)
		{
			Bitmap p_Bitmap = m_p_Codec.getImage(m_p_Camera.getM_Width(), 
									  m_p_Camera.getM_Height());

			if (p_Bitmap != null)
			{
				m_p_Camera.setM_ImageBitmap(p_Bitmap);
			}
			else
			{
				// A ready answer with no bitmap counts as not ready yet.
				Ret = RET.WAIT;
			}
		}
		
		
		switch(Ret)
		{
			case OK:
				m_Ret	= Ret;
				state 	= G7.IDLE;
				break;
						
			case WAIT:
				m_Ret = Ret;
				break;

			// Any result other than OK or WAIT, including the ERROR used when there is no codec,
			// sends the machine to INIT to reconnect.
			default:
				m_Ret	= RET.WAIT;
				state 	= G7.INIT;		
		}
		
		return state;
	}


	/**
	 * PTZ Slide
	 * 
	 * @return	IDLE state
	 */
	private G7 PTZ_Slide()
	{
		String Resquest = null;
		
		// PTZ commands use their own short-lived connection, closed below whatever the outcome.
		SocketStream p_Socket = new SocketStream(m_p_Camera.getM_Host(), m_p_Camera.getM_Port());
		RET Ret = p_Socket.connect();
		if (Ret == RET.OK)
		{
			switch (m_p_Camera.getM_ManufacturerID())
			{
				case AXIS:
					String Auth = Base64Coder.encodeString(m_p_Camera.getM_Login() + ":" + 
	  						 							   m_p_Camera.getM_Password());
					
					// The centre point comes from the camera's PTZ X and Y values, and the 1000 by
					// 1000 image size is sent as the frame of reference.
					Resquest = "GET /axis-cgi/com/ptz.cgi?center="+String.valueOf(m_p_Camera.getM_PTZ_X())+","+String.valueOf(m_p_Camera.getM_PTZ_Y())+"&imagewidth=1000&imageheight=1000&speed=100 HTTP/1.1" 	+ "\r\n" +
							   "Connection: close"					+ "\r\n" +
							   "Host: " + p_Socket.getM_HostResolved() + 	"\r\n" +
  								"Authorization: Basic " + Auth + "\r\n\r\n";
					break;
					
				default:
					Resquest = "";
					break;
			}
			
			Ret = p_Socket.write(Resquest.getBytes());
		}
		
		// The result is always published and IDLE is returned, so setState accepts it unless a new
		// request has reset the result to WAIT.
		p_Socket.disconnect();
		
		m_Ret	= Ret;
		return G7.IDLE;
	}


	/**
	 * PTZ Zoom
	 * 
	 * @return	IDLE state
	 */
	private G7 PTZ_Zoom()
	{
		String Resquest = null;
		
		SocketStream p_Socket = new SocketStream(m_p_Camera.getM_Host(), m_p_Camera.getM_Port());
		RET Ret = p_Socket.connect();
		if (Ret == RET.OK)
		{
			switch (m_p_Camera.getM_ManufacturerID())
			{
				case AXIS:
					String Auth = Base64Coder.encodeString(m_p_Camera.getM_Login() + ":" + 
	  						 							   m_p_Camera.getM_Password());
					
					// Adds the PTZ Z value as a third areazoom field after X and Y.
					Resquest = "GET /axis-cgi/com/ptz.cgi?areazoom="+String.valueOf(m_p_Camera.getM_PTZ_X())+","+String.valueOf(m_p_Camera.getM_PTZ_Y())+","+String.valueOf(m_p_Camera.getM_PTZ_Z())+"&imagewidth=1000&imageheight=1000&speed=100 HTTP/1.1" 	+ "\r\n" +
							   "Connection: close"					+ "\r\n" +
							   "Host: " + p_Socket.getM_HostResolved() + 	"\r\n" +
  								"Authorization: Basic " + Auth + "\r\n\r\n";
					break;
					
				default:
					Resquest = "";
					break;
			}
			
			Ret = p_Socket.write(Resquest.getBytes());
		}

		p_Socket.disconnect();
		
		m_Ret	= Ret;
		return G7.IDLE;
	}

	/*						*/
	/*		SET/GET			*/
	/*						*/
	
	
	@Override
	public synchronized RET answer()
	{
		// Polled by callers after a request; WAIT means the step has not finished.
		return m_Ret;
	}
	
	
	@Override
	public synchronized G7 getM_G7() {
		return m_state;
	}

	public void setM_G7(G7 m_G7) {
		this.m_state = m_G7;
	}
	
	
	/*						*/
	/*		STATE			*/
	/*						*/

	public enum G7
	{
		/**
		 * The switch in run has no case for IDLE, so the machine idles here until a request method
		 * sets another state.
		 */
		IDLE,
		INIT,

		TCP_CONNECT,
		GET_IMAGE,
		PTZ_SLIDE,
		PTZ_ZOOM;
	}

}
