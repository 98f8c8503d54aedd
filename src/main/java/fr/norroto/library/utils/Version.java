/*
 * Holds a three-part version parsed from a dotted string and compares it with another version
 * string. compare parses its argument into a temporary Version and compares the parts in the order
 * major, minor, revision.
 */
package fr.norroto.library.utils;

/**
 * Version number "a.b.c" (major.minor.revision). A missing or unreadable part counts as 0.
 */
public class Version
{
	private int m_Major;
	private int m_Minor;
	private int m_Revision;

	public Version()
	{
	}

	public Version(String p_Version)
	{
		parse(p_Version);
	}

	/**
	 * Reads "a.b.c" into this version
	 */
	public void parse(String p_Version)
	{
		// A fresh array is made on each call, so parsing always overwrites all three parts. "1.2"
		// gives 1.2.0, "1.x.3" gives 1.0.3, and fields past the third are ignored.
		int[] l_Parts = new int[3];

		if (p_Version != null)
		{
			String[] l_Fields = p_Version.trim().split("\\.");
			for (int ii0 = 0; ii0 < l_Fields.length && ii0 < 3; ii0++)
			{
				try
				{
					l_Parts[ii0] = Integer.parseInt(l_Fields[ii0].trim());
				}
				catch (NumberFormatException e)
				{
					l_Parts[ii0] = 0;
				}
			}
		}

		m_Major		= l_Parts[0];
		m_Minor		= l_Parts[1];
		m_Revision	= l_Parts[2];
	}

	/**
	 * Compares the version v with this one: 1 when v is newer than this version, 0 when they are
	 * equal, -1 when v is older. So compare(v) < 1 exactly when this version is at least v.
	 */
	public int compare(String v)
	{
		Version l_Other = new Version(v);

		// The first differing part decides, and parts compare as numbers: with this version at
		// 1.9.9, compare("1.10.0") gives 1.
		int l_Diff = l_Other.m_Major - m_Major;
		if (l_Diff == 0)
			l_Diff = l_Other.m_Minor - m_Minor;
		if (l_Diff == 0)
			l_Diff = l_Other.m_Revision - m_Revision;

		return Integer.signum(l_Diff);
	}

	@Override
	public String toString()
	{
		return m_Major + "." + m_Minor + "." + m_Revision;
	}
}
