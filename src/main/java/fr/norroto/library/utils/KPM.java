/*
 * Finds a byte pattern in a byte array in linear time. indexOf first builds the failure table with
 * computeFailure, then scans data once. On a mismatch it falls back through that table instead of
 * moving back in data.
 */
package fr.norroto.library.utils;

/**
 * Pattern search in a byte array (Knuth-Morris-Pratt).
 */
public class KPM
{
	/**
	 * First index at or after from where pattern starts in data, -1 when there is none
	 */
	public static int indexOf(byte[] data, int from, byte[] pattern)
	{
		if (from < 0)
			from = 0;

		if (pattern.length == 0)
			return from <= data.length ? from : -1;

		int[] l_Failure = computeFailure(pattern);

		int jj0 = 0;
		for (int ii0 = from; ii0 < data.length; ii0++)
		{
			// On a mismatch, jj0 drops to the longest matched prefix that can still continue.
			// Pattern {1,2,1,2} has failure {0,0,1,2}; in data {1,1,2,1,2} the match completes at
			// 4, so indexOf returns 1.
			while (jj0 > 0 && pattern[jj0] != data[ii0])
				jj0 = l_Failure[jj0 - 1];

			if (pattern[jj0] == data[ii0])
				jj0++;

			if (jj0 == pattern.length)
				return ii0 - pattern.length + 1;
		}

		return -1;
	}

	/**
	 * For each prefix of the pattern, the length of its longest proper prefix that is also a suffix
	 */
	private static int[] computeFailure(byte[] pattern)
	{
		int[] l_Failure = new int[pattern.length];

		int jj0 = 0;
		for (int ii0 = 1; ii0 < pattern.length; ii0++)
		{
			while (jj0 > 0 && pattern[jj0] != pattern[ii0])
				jj0 = l_Failure[jj0 - 1];

			if (pattern[jj0] == pattern[ii0])
				jj0++;

			l_Failure[ii0] = jj0;
		}

		return l_Failure;
	}
}
