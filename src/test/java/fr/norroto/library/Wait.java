/*
 * Polls a condition while advancing the Robolectric main looper in 10 ms steps and sleeping 5 ms
 * of real time, so background threads progress and what they post to the main thread runs; false
 * on timeout or interruption.
 */
package fr.norroto.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the app's background threads and its main looper run together in tests.
 */
public final class Wait
{
	private Wait()
	{
	}

	/**
	 * Runs the main looper in 10 ms steps, with real time passing for the device threads, until
	 * the condition holds (true) or the timeout in real ms is over (false).
	 */
	public static boolean until(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			// The condition is tested first, so one already true returns true even with a zero
			// timeout.
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}
}
