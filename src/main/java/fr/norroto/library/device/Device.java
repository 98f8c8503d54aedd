/*
 * Holds the host, port, login and password that a device thread uses to reach its device. It
 * declares the calls every device thread offers: stopping it, polling the result of its last
 * request, and reading the current state of its state machine. getType() tells the two device
 * kinds apart by the object's class.
 */
package fr.norroto.library.device;

import fr.norroto.library.error.Error.RET;

/**
 * Common base of the connected devices (EbooBox, CameraLive): a thread that runs the device's
 * state machine, with the address and the credentials used to reach it.
 */
public abstract class Device extends Thread
{
	/*						*/
	/*		PROPERTY		*/
	/*						*/

	protected	String		m_Host;			/* Adresse			*/
	protected	String		m_Port;			/* Port				*/
	protected	String		m_Login;		/* Identifiant		*/
	protected	String		m_Password;		/* Mot de passe		*/


	/*						*/
	/*		TYPE			*/
	/*						*/

	public enum DEVICE
	{
		EBOO_BOX,
		CAMERA_LIVE
	}


	/*						*/
	/*		ABSTRACT		*/
	/*						*/

	/**
	 * Stop the thread
	 */
	public abstract void stopThread();

	/**
	 * Result of the last request: WAIT while it runs
	 */
	public abstract RET answer();

	/**
	 * Current state of the device's state machine; each subclass returns its own G7 enum
	 */
	public abstract Enum<?> getM_G7();


	/*						*/
	/*		SET/GET			*/
	/*						*/

	/**
	 * EBOO_BOX for an EbooBox, CAMERA_LIVE for a CameraLive
	 */
	public DEVICE getType()
	{
		// Only a CameraLive is told apart. Every other subclass, whatever it is, reports EBOO_BOX.
		if (this instanceof CameraLive)
			return DEVICE.CAMERA_LIVE;

		return DEVICE.EBOO_BOX;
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
}
