/*
 * Callback through which Application hands connection results to the registered screen.
 */
package fr.norroto.library;

import fr.norroto.library.error.Error.RET;

/**
 * Screens that follow the connection: 0 connected, -1 failed or lost, with the reason.
 */
public interface ApplicationListener
{
	public void onApplicationChangeState(int connectionState, RET error);
}
