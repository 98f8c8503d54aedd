package fr.norroto.library.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;

import java.io.ByteArrayOutputStream;

/**
 * Reads a continuous stream on one SocketStream supplied by the caller and never reconnects.
 * Frames are cut out between FF D8 and FF D9.
 */
public class CodecMJPEG extends Thread implements Codec
{
	// variable
	private SocketStream			m_p_SocketStream;
	private byte[]					m_Image;
	private RET						m_Ret;
	private	boolean					m_f_StopThread;
	
	// constant
	private enum JpegState
	{
		DETECT_FFD8, FILL_DATA;
	}

	final static byte[]	beginJPEG	= { (byte) 0xFF, (byte) 0xD8, (byte) 0x00 };

	final static int	BUFFER_SIZE			= 65536;
	final static int	MAX_JPEG_FILE_SIZE	= 2097152;

	public CodecMJPEG()
	{
		// Call setSocketStream before startCodec, because run reads from the stream without a null
		// check.
		super();
		m_Ret = RET.OK;
		m_f_StopThread = false;
	}

	public CodecMJPEG(SocketStream p_SocketStream)
	{
		super();
		m_p_SocketStream = p_SocketStream;
		m_Ret = RET.OK;
		m_f_StopThread = false;
	}

	/**
	 * Fonction de réponse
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
		JpegState state = JpegState.DETECT_FFD8;
		boolean f_StopThread = m_f_StopThread;
		boolean f_NextFrame;
		int index_Max;
		
		while (f_StopThread == false)
		{
			m_Ret = m_p_SocketStream.read(buffer, lenghtReceive);
			switch (m_Ret)
			{
			case ERROR:
			case TIMEOUT:
			case NO_NETWORK:
			case CONNECTION_CLOSED:
				// Any read failure ends the thread. Here isAlive is true, so this only sets the
				// flag, and the stream is closed after the loop.
				stopCodec();
				break;
			case OK:
				// Suivant le keyFrame on définit la fin d'une trame
				index_Max = lenghtReceive[0];
				f_NextFrame = false;
				for (int current = 0; current < index_Max; current++)
				{

					switch (state)
					{
					case DETECT_FFD8:
						if (buffer[current] == (byte) 0xFF)
						{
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
										// The length includes the FF D9 end marker. For example,
										// current 0 and FF at 10 copy 12 bytes.
										jpegFile.write(buffer, current, (i - current) + 2);
										synchronized (this)
										{
											m_Image = jpegFile.toByteArray();
										}
										jpegFile.reset();
										state = JpegState.DETECT_FFD8;
										current = i + 1;
										i = index_Max - 1;
									}
							}
						if (state == JpegState.FILL_DATA)
						{
							jpegFile.write(buffer, current, index_Max - current);
							current = index_Max - 1;
						}
						// Past 2 MiB the partial frame is dropped, and the search for FF D8
						// resumes with the next read.
						if (jpegFile.size() > MAX_JPEG_FILE_SIZE)
						{
							jpegFile.reset();
							state = JpegState.DETECT_FFD8;
							f_NextFrame = true;
						}
						break;
					}
					// After a frame end the rest of this read is searched for the next FF D8; after
					// a dropped partial frame the search resumes with the next read.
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
			/*
			 * Selon l'endroit où ont interroge le Thread ont peut avoir une mauvais
			 * f_StopThread (dépend de l'endroit ou se trouve le p-code et/ou optimisation)
			 */
			synchronized(this)
			{
				f_StopThread = m_f_StopThread;
			}
		}
		if (m_p_SocketStream != null)
		{
			m_p_SocketStream.disconnect();
			// Cleared so that a later stopCodec, seeing the thread dead, does not disconnect
			// again.
			m_p_SocketStream = null;
		}
	}

	/**
	 * Retourne 1 image décodé
	 * @param sampleWidth La width d'échantillonage
	 * @param sampleHeight La Height d'échantillonage
	 * @return Une image
	 */
	@Override
	synchronized public Bitmap getImage(int sampleWidth, int sampleHeight)
	{
		Bitmap img;
		BitmapFactory.Options	options_img = new BitmapFactory.Options();
		
		if (m_Image == null)
			return null;
		// Same sizing rules as in CodecJPEG. The frame is consumed, so later calls return null
		// until the thread stores another.
		options_img.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, options_img);
		if ((options_img.outHeight * options_img.outWidth) * 2 >= 16384)
		{
			double sampleSize;

			if (sampleWidth > 0 && sampleHeight > 0)
			{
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
		m_Image = null;
		return img;
	}

	public void setSocketStream(SocketStream p_SocketStream)
	{
		m_p_SocketStream = p_SocketStream;
	}

	/**
	 * Ordonne l'arrét du Thread
	 */
	@Override
	public synchronized void stopCodec()
	{
		m_f_StopThread = true;
		// The stream is closed here only when the thread is not running. Otherwise run closes it
		// on exit.
		if (this.isAlive() == false && m_p_SocketStream != null)
		{
			m_p_SocketStream.disconnect();
			m_p_SocketStream = null;
		}
	}

	/**
	 * Démarre le Thread
	 */
	@Override
	public void startCodec()
	{
		this.start();
	}

}
