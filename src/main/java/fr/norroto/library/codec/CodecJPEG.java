/*
 * Fetches one JPEG per connection cycle on a background thread and decodes the newest one on
 * request. run() steps through INIT, CONNECT, QUERY, ANSWER and DISCONNECT. It sends m_Url's bytes
 * to m_Host:m_Port and keeps the bytes from FF D8 through FF D9 in m_Image, then goes back to
 * CONNECT. getImage() turns that buffer into a subsampled Bitmap and clears it. Access to m_Image
 * and the stop flag is guarded by the object's lock. With the no-argument constructor, host, port
 * and url must be set before startCodec().
 */
package fr.norroto.library.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;

import java.io.ByteArrayOutputStream;

public class CodecJPEG extends Thread implements Codec
{
	// variable
	private String				m_Host;
	private String				m_Port;
	private String				m_Url;
	private ConnState			m_G7;
	private byte[]				m_Image;
	private	boolean				m_f_StopThread;
	private RET					m_Ret;

	// constant
	private enum JpegState
	{
		DETECT_FFD8, FILL_DATA;
	}
	
	private enum ConnState
	{
		IDLE, INIT, CONNECT, QUERY, ANSWER, DISCONNECT
	};
	
	/**
	 * Only the first two bytes are written, to restore the start marker that the scan skips past.
	 */
	final static byte[]	beginJPEG	= { (byte) 0xFF, (byte) 0xD8, (byte) 0x00 };

	final static int	BUFFER_SIZE			= 65536;
	final static int	MAX_JPEG_FILE_SIZE	= 2097152;

	
	/**
	 * Le constructeur
	 */
	public CodecJPEG()
	{
		super();
		m_G7 = ConnState.INIT;
		m_Ret = RET.OK;
		m_f_StopThread = false;
	}

	/**
	 * Le constructeur
	 * 
	 * @param host
	 *            Le Host
	 * @param port
	 *            Le port
	 * @param url
	 *            L'url
	 */
	public CodecJPEG(String host, String port, String url)
	{
		super();
		m_Host = host;
		m_Port = port;
		m_Url = url;
		m_G7 = ConnState.INIT;
		m_Ret = RET.OK;
		m_f_StopThread = false;
	}

	/**
	 * Fonction de réponse
	 * 
	 * @return Le code de réponse
	 */
	@Override
	public RET answer()
	{
		return m_Ret;
	}

	/**
	 * Lance le Thread
	 */
	@Override
	public void run()
	{
		super.run();
		byte[] buffer = new byte[BUFFER_SIZE];
		int[] lenghtReceive = new int[1];
		ByteArrayOutputStream jpegFile = new ByteArrayOutputStream(0);
		RET ret = RET.WAIT;
		JpegState state = JpegState.DETECT_FFD8;
		boolean f_StopThread = m_f_StopThread;
		boolean f_NextFrame;
		int index_End;
		int index_Max;
		SocketStream socket = null;
		
		while (f_StopThread == false)
		{
			switch (m_G7)
			{
			case INIT:
				m_G7 = ConnState.CONNECT;
				break;
			case CONNECT:
				socket = new SocketStream(m_Host,m_Port);
				ret = socket.connect();
				// A failed step moves to IDLE. No case handles IDLE, so the state no longer
				// changes until stopCodec() ends the loop.
				m_G7 = ret == RET.OK ? ConnState.QUERY : ConnState.IDLE;
				break;
			case QUERY:
				ret = socket.write(m_Url.getBytes());
				m_G7 = ret == RET.OK ? ConnState.ANSWER : ConnState.IDLE;
				break;
			case ANSWER:
				index_End = 0;
				// Reads repeat until a whole frame is stored or the socket reports a failure,
				// either of which sets index_End to 1.
				while (index_End == 0)
				{
					ret = socket.read(buffer, lenghtReceive);
					switch (ret)
					{
					case ERROR:
					case TIMEOUT:
					case NO_NETWORK:
					case CONNECTION_CLOSED:
						index_End = 1;
						break;
					case OK:
						index_Max = lenghtReceive[0];
						f_NextFrame = false;
						for (int current = 0; current < index_Max; current++)
						{

							switch (state)
							{
							case DETECT_FFD8:
								if (buffer[current] == (byte) 0xFF)
								{
									// The D8 byte is consumed here, so the for loop's increment
									// resumes just after the marker.
									current++;
									if (current < index_Max)
										if (buffer[current] == (byte) 0xD8)
										{
											jpegFile.write(beginJPEG, 0, 2);
											state = JpegState.FILL_DATA;
										}
								}
								break;
							case FILL_DATA:
								for (int i = current; i < index_Max; i++)
									if (buffer[i] == (byte) 0xFF)
									{
										if (i + 1 < index_Max)
											if (buffer[i + 1] == (byte) 0xD9)
											{
												// The length counts the FF D9 bytes too: with
												// current 10 and FF at i 50, 42 bytes are written.
												jpegFile.write(buffer, current,
														(i - current) + 2);
												index_End = 1;
												synchronized (this)
												{
													m_Image = jpegFile.toByteArray();
												}
												jpegFile.reset();
												state = JpegState.DETECT_FFD8;
												// Ending the inner scan and setting f_NextFrame
												// makes the outer loop stop, so the rest of this
												// read is dropped.
												i = index_Max - 1;
												f_NextFrame = true;
											}
									}
								// When no end marker was found, the whole remainder is appended
								// and the outer loop is pushed to its end.
								if (state == JpegState.FILL_DATA)
								{
									jpegFile.write(buffer, current, index_Max - current);
									current = index_Max - 1;
								}
								// A frame that grows past 2097152 bytes is thrown away and the
								// search starts over at the next FF D8.
								if (jpegFile.size() > MAX_JPEG_FILE_SIZE)
								{
									jpegFile.reset();
									state = JpegState.DETECT_FFD8;
									f_NextFrame = true;
								}
								break;
							}
							if (f_NextFrame == true)
							{
								Thread.yield();
								break;
							}
						}
						break;
					default:
						break;
					}
				}
				// Only a finished frame leaves ret at OK and leads to DISCONNECT; a read failure
				// leads to IDLE.
				m_G7 = ret == RET.OK ? ConnState.DISCONNECT : ConnState.IDLE;
				break;
			case DISCONNECT:
				socket.disconnect();
				m_G7 = ConnState.CONNECT;
			}
			// Each pass publishes the latest socket result for answer().
			m_Ret = ret;
			/*
			 * Selon l'endroit où ont interroge le Thread ont peut avoir une mauvais
			 * f_StopThread (dépend de l'endroit ou se trouve le p-code et/ou optimisation)
			 */
			synchronized(this)
			{
				f_StopThread = m_f_StopThread;
			}
		}
		if (socket != null)
			socket.disconnect();
	}

	/**
	 * Retourne 1 image décodé
	 * 
	 * @param sampleWidth
	 *            La width d'échantillonage
	 * @param sampleHeight
	 *            La Height d'échantillonage
	 * @return Une image
	 */
	@Override
	synchronized public Bitmap getImage(int sampleWidth, int sampleHeight)
	{
		Bitmap img;
		BitmapFactory.Options	options_img = new BitmapFactory.Options();
		
		if (m_Image == null)
			return null;
		options_img.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, options_img);
		// Images whose width times height times 2 is under 16384 are decoded at full size. For
		// 64x64 that is 8192.
		if ((options_img.outHeight * options_img.outWidth) * 2 >= 16384)
		{
			double sampleSize;

			if (sampleWidth > 0 && sampleHeight > 0)
			{
				// Sizing follows the axis that differs more from the target. For a 640x480 image
				// with a 320x240 target, 240 < 320, so width is used: 640/320 gives inSampleSize
				// 2.
				boolean f_Height = Math.abs(options_img.outHeight - sampleHeight) >= Math.abs(options_img.outWidth - sampleWidth);
				sampleSize = f_Height == true ? (options_img.outHeight / sampleHeight)
						: (options_img.outWidth / sampleWidth);
				options_img.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2)));
			}
			else
				options_img.inSampleSize = 2;
		}
		options_img.inJustDecodeBounds = false;
		options_img.inTempStorage = new byte[m_Image.length];
		img = BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, options_img);
		// Clearing the buffer makes each frame decodable once; later calls return null until a new
		// frame arrives.
		m_Image = null;
		return img;
	}

	/**
	 * Ordonne l'arrét du Thread
	 */
	@Override
	public synchronized void stopCodec()
	{
		// run() sees the flag at the end of its current pass and then disconnects the socket.
		m_f_StopThread = true;
	}

	/**
	 * Démarre le Thread
	 */
	@Override
	public void startCodec()
	{
		this.start();
	}
	
	/**
	 * @param host le host à changer.
	 */
	public void setHost(String host)
	{
		m_Host = host;
	}

	/**
	 * @param port le port à changer.
	 */
	public void setPort(String port)
	{
		m_Port = port;
	}

	/**
	 * @param url l'url à changer.
	 */
	public void setUrl(String url)
	{
		m_Url = url;
	}

}
