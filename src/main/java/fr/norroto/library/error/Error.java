/*
 * Result codes that answer() returns. WAIT means the request is still running; any other value
 * ends it.
 */
package fr.norroto.library.error;

/**
 * Return codes shared by the devices, the protocols and the display machines.
 */
public class Error
{
	public enum RET {
		OK,
		WAIT,
		ERROR,
		TIMEOUT,
		NO_NETWORK,
		CONNECTION_CLOSED,
		NO_DATA,
		IDENTIFICATION_FAILED,
		INCOMPATIBLE_APPLICATION,
		PHOTO_NOT_SHOT,
		STREAM_NOT_EXIST,
		STREAM_NO_RIGHTS,
		STREAM_CAMERA_DISCONNECTED
	}
}
