/*
 * Holds one server input/output as Protocol builds and updates it. The IO list request creates it
 * with its identifier, name, type bits and read permission. A value read stores the status and the
 * value. A value write sends m_SetValue together with the identifier and m_SessionID. Each
 * setM_Value recomputes the value-changed flag, so a reader can tell whether the last read moved
 * the value.
 */
package fr.norroto.library.device;

/**
 * One input/output of an Eboo server.
 * Type bits (as IOAdapter reads them): 1 and 2 choose between label, bulb image, switch and
 * button (see IOAdapter.getItemViewType), 4 is the button's state text, 8 marks a button output.
 */
public class IO
{
	private	String		m_Name;					/* Nom							*/
	private	int			m_Identifier;			/* Identifiant sur le serveur	*/
	private	int			m_Type;					/* Bits de type					*/
	/**
	 * Written from the boolean that a value-read answer carries. It is compared with that boolean
	 * before being overwritten, so a status change alone can be detected.
	 */
	private	boolean		m_Status;				/* false : pas de valeur lue	*/
	private	double		m_Value = Double.NaN;	/* Valeur lue (NaN : jamais lue)	*/
	/**
	 * Sent by a value write as 8 bytes, least significant first.
	 */
	private	double		m_SetValue;				/* Valeur a ecrire				*/
	private	boolean		m_f_SetValue;			/* Ecriture demandee			*/
	private	boolean		m_f_ValueChanged;		/* La derniere lecture a change la valeur */
	private	boolean		m_ReadEnable;			/* Lecture autorisee			*/
	private	int			m_SessionID;
	private	byte		m_SessionStatus;


	public String getM_Name() {
		return m_Name;
	}

	public void setM_Name(String m_Name) {
		this.m_Name = m_Name;
	}

	public int getM_Identifier() {
		return m_Identifier;
	}

	public void setM_Identifier(int m_Identifier) {
		this.m_Identifier = m_Identifier;
	}

	public int getM_Type() {
		return m_Type;
	}

	public void setM_Type(int m_Type) {
		this.m_Type = m_Type;
	}

	public boolean getM_Status() {
		return m_Status;
	}

	public void setM_Status(boolean m_Status) {
		this.m_Status = m_Status;
	}

	public double getM_Value() {
		return m_Value;
	}

	/**
	 * Stores a read value; f_ValueChanged tells whether it differs from the previous one (the
	 * first read always counts as a change)
	 */
	public void setM_Value(double m_Value) {
		// Double.compare sees NaN as equal to NaN and 0.0 as different from -0.0. For example, 2.5
		// followed by 2.5 gives false, and 0.0 followed by -0.0 gives true.
		m_f_ValueChanged = (Double.compare(this.m_Value, m_Value) != 0);
		this.m_Value = m_Value;
	}

	public double getM_SetValue() {
		return m_SetValue;
	}

	public void setM_SetValue(double m_SetValue) {
		this.m_SetValue = m_SetValue;
	}

	public boolean getM_f_SetValue() {
		return m_f_SetValue;
	}

	public void setM_f_SetValue(boolean m_f_SetValue) {
		this.m_f_SetValue = m_f_SetValue;
	}

	public boolean getM_f_ValueChanged() {
		return m_f_ValueChanged;
	}

	public boolean isReadEnable() {
		return m_ReadEnable;
	}

	public void setM_ReadEnable(boolean m_ReadEnable) {
		this.m_ReadEnable = m_ReadEnable;
	}

	public int getM_SessionID() {
		return m_SessionID;
	}

	public void setM_SessionID(int m_SessionID) {
		this.m_SessionID = m_SessionID;
	}

	public byte getM_SessionStatus() {
		return m_SessionStatus;
	}

	public void setM_SessionStatus(byte m_SessionStatus) {
		this.m_SessionStatus = m_SessionStatus;
	}
}
