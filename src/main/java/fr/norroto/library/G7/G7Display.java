/*
 * Holds the state that the display machines share: the application, the current camera, the server
 * (null for a live camera), the return code of the last request, the requested rotation, the
 * display flag and the requested date. Subclasses supply g7() and the four steps. Rotation is
 * stored as an int but is read and written here as a boolean.
 */
package fr.norroto.library.G7;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error.RET;

/**
 * Common base of the display state machines (single view and multiview). The application calls
 * g7() repeatedly; each call runs one step.
 */
public abstract class G7Display
{
	/**
	 * L'application
	 * */
	protected Application m_p_Application;
	/**
	 * La camera courante
	 * */
	protected Camera m_p_Camera;
	/**
	 * Le serveur (null pour une camera live)
	 * */
	protected EbooBox m_p_EbooBox;
	/**
	 * Le code retour de la derniere requete
	 * */
	protected RET m_Ret;
	/**
	 * Rotation demandee (0 : aucune)
	 * */
	protected int m_f_Rotation;
	/**
	 * Donne si une image est a afficher
	 * */
	protected boolean m_f_Display;
	/**
	 * La date demandee
	 * */
	protected long m_Date;

	/**
	 * Runs one step of the machine and returns the result of the last request
	 */
	public abstract RET g7();

	/**
	 * The steps each machine supplies. Each returns Object, so a subclass returns its own state.
	 */
	protected abstract Object qGetImage();

	protected abstract Object rGetImage();

	protected abstract Object display();

	protected abstract Object rotation();

	public boolean isM_f_Rotation()
	{
		// Any nonzero value counts as a rotation request, so a value stored directly by a
		// subclass, such as 2 or -1, also reads as true.
		return m_f_Rotation != 0;
	}

	public void setM_f_Rotation(boolean m_f_Rotation)
	{
		this.m_f_Rotation = m_f_Rotation ? 1 : 0;
	}
}
