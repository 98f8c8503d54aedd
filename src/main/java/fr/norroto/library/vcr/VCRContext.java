package fr.norroto.library.vcr;

public class VCRContext {
	public enum VCR_CONTROL{
		PREVIOUS_EVENT,
		FAST_BACKWARD,
		BACKWARD,
		PREVIOUS_IMAGE,
		PLAY,
		PAUSE,
		NEXT_IMAGE,
		FORWARD,
		FAST_FORWARD,
		NEXT_EVENT
	}
	
	
	
	public final static int 	VCR_DEFAULT_SPEED 	= 1; 	// vitesse normale
	public final static int 	VCR_PLAY_SPEED 		= 1; 	// vitesse normale en lecture
	public final static int 	VCR_XWARD_SPEED 	= 2; 	// x2 lecture
	/**
	 * These constants are magnitudes only; backward commands negate them.
	 */
	public final static int 	VCR_FAST_XWARD_SPEED 	= 8; 	// x8 vitesse rapide (backward, forward, fast backward, fast forward)
	
	private VCR_CONTROL m_VCRControl 	= VCR_CONTROL.PAUSE;		// type de contrôle du magnétoscope
	private int 		m_ReadSpeed 	= VCR_DEFAULT_SPEED;	// vitesse à laquelle les images sont lues (en fraction). l'absolu donne la vitesse, le signe le sens
	private long 		m_Lag 			= 0;					// le lag est utilisé pour effectuer des ajustements de lecture (pour la reprise de la lecture à la suite d'une pause ou d'une action sur le magnétoscope)
	
	// flag indiquant si l'action est possible (ou non) dans le sens de la lecture (necessaire à cause des mode archive multi-canaux)
	private boolean m_f_Play 				= false;
	/**
	 * The initial values match the state that setM_VCRControl(PAUSE) produces.
	 */
	private boolean m_f_Pause 				= true;
	private boolean m_f_PreviousImage 		= false;
	private boolean m_f_NextImage 			= false;
	private boolean m_f_PreviousEvent		= false;
	private boolean m_f_NextEvent 			= false;
	
	
	/**
	 * The lag is reset to 0 rather than copied, so a copy never carries a pending playback
	 * adjustment. Every other field is copied.
	 */
	public VCRContext copy()
	{
		VCRContext copy = new VCRContext();
		copy.m_Lag 				= 0;
		copy.m_f_NextEvent 		= this.m_f_NextEvent;
		copy.m_f_NextImage 		= this.m_f_NextImage;
		copy.m_f_Pause 			= this.m_f_Pause;
		copy.m_f_Play 			= this.m_f_Play;
		copy.m_f_PreviousEvent 	= this.m_f_PreviousEvent;
		copy.m_f_PreviousImage 	= this.m_f_PreviousImage;
		copy.m_ReadSpeed 		= this.m_ReadSpeed;
		copy.m_VCRControl 		= this.m_VCRControl;
		return copy;
	}
	
	
	/**
	 * @return the m_VCRControl
	 */
	public VCR_CONTROL getM_VCRControl() {
		return m_VCRControl;
	}

	/**
	 * @param m_VCRControl the m_VCRControl to set
	 */
	public void setM_VCRControl(VCR_CONTROL m_VCRControl) {
		// Every flag is cleared and speed reset to default before the switch, so exactly one flag
		// is true afterwards. Commands without their own speed (pause, image and event steps) keep
		// the default speed.
		this.m_VCRControl = m_VCRControl;

		this.m_f_Play 			= false;
		this.m_f_Pause 			= false;
		this.m_f_PreviousImage 	= false;
		this.m_f_NextImage 		= false;
		this.m_f_PreviousEvent 	= false;
		this.m_f_NextEvent 		= false;
		this.m_ReadSpeed 		= VCRContext.VCR_DEFAULT_SPEED;
		
		switch(this.m_VCRControl)
		{
			case PLAY:
			{
				this.m_ReadSpeed = VCRContext.VCR_PLAY_SPEED;
				this.m_f_Play = true;
				break;
			}			
			case PAUSE:
			{
				this.m_f_Pause = true;
				break;
			}			
			case NEXT_IMAGE:
			{		
				this.m_f_NextImage = true;
				break;
			}			
			case NEXT_EVENT:
			{
				this.m_f_NextEvent = true;
				break;
			}
			case FORWARD:
			{
				// For play-type commands the sign of the speed gives the direction: FORWARD gives
				// +2 and BACKWARD gives -2, FAST_FORWARD gives +8 and FAST_BACKWARD gives -8. All
				// of these also set the play flag.
				this.m_ReadSpeed = +VCRContext.VCR_XWARD_SPEED;
				this.m_f_Play = true;
				break;
			}
			case FAST_FORWARD:
			{
				this.m_ReadSpeed = +VCRContext.VCR_FAST_XWARD_SPEED;
				this.m_f_Play = true;
				break;
			}
			case BACKWARD:
			{
				this.m_ReadSpeed = -VCRContext.VCR_XWARD_SPEED;
				this.m_f_Play = true;
				break;
			}			
			case FAST_BACKWARD:
			{
				this.m_ReadSpeed = -VCRContext.VCR_FAST_XWARD_SPEED;
				this.m_f_Play = true;
				break;
			}			
			case PREVIOUS_IMAGE:
			{
				this.m_f_PreviousImage = true;
				break;
			}			
			case PREVIOUS_EVENT:
			{
				this.m_f_PreviousEvent = true;
				break;
			}
		}
		
	}

	/**
	 * @return the m_ReadSpeed
	 */
	public int getM_ReadSpeed() {
		return m_ReadSpeed;
	}

	/**
	 * @param m_ReadSpeed the m_ReadSpeed to set
	 */
	public void setM_ReadSpeed(int m_ReadSpeed) {
		// There is no range or sign check, and the control is not updated. The speed can therefore
		// stop matching the current command.
		this.m_ReadSpeed = m_ReadSpeed;
	}

	/**
	 * @return the m_f_Play
	 */
	public boolean isM_f_Play() {
		return m_f_Play;
	}


	/**
	 * @param m_f_Play the m_f_Play to set
	 */
	public void setM_f_Play(boolean m_f_Play) {
		// The single-flag setters leave the other flags, the speed and the control as they are.
		// The one-flag rule therefore holds only right after setM_VCRControl.
		this.m_f_Play = m_f_Play;
	}


	/**
	 * @return the m_f_Pause
	 */
	public boolean isM_f_Pause() {
		return m_f_Pause;
	}


	/**
	 * @param m_f_Pause the m_f_Pause to set
	 */
	public void setM_f_Pause(boolean m_f_Pause) {
		this.m_f_Pause = m_f_Pause;
	}


	/**
	 * @return the m_f_PreviousImage
	 */
	public boolean isM_f_PreviousImage() {
		return m_f_PreviousImage;
	}


	/**
	 * @param m_f_PreviousImage the m_f_PreviousImage to set
	 */
	public void setM_f_PreviousImage(boolean m_f_PreviousImage) {
		this.m_f_PreviousImage = m_f_PreviousImage;
	}


	/**
	 * @return the m_f_NextImage
	 */
	public boolean isM_f_NextImage() {
		return m_f_NextImage;
	}


	/**
	 * @param m_f_NextImage the m_f_NextImage to set
	 */
	public void setM_f_NextImage(boolean m_f_NextImage) {
		this.m_f_NextImage = m_f_NextImage;
	}


	/**
	 * @return the m_f_PreviousEvent
	 */
	public boolean isM_f_PreviousEvent() {
		return m_f_PreviousEvent;
	}


	/**
	 * @param m_f_PreviousEvent the m_f_PreviousEvent to set
	 */
	public void setM_f_PreviousEvent(boolean m_f_PreviousEvent) {
		this.m_f_PreviousEvent = m_f_PreviousEvent;
	}


	/**
	 * @return the m_f_NextEvent
	 */
	public boolean isM_f_NextEvent() {
		return m_f_NextEvent;
	}


	/**
	 * @param m_f_NextEvent the m_f_NextEvent to set
	 */
	public void setM_f_NextEvent(boolean m_f_NextEvent) {
		this.m_f_NextEvent = m_f_NextEvent;
	}

	public void setM_Lag(long m_Lag)
	{
		this.m_Lag = m_Lag;
	}
	
	public long getM_Lag()
	{
		return this.m_Lag;
	}


	


	

}
