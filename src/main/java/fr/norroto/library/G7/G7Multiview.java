package fr.norroto.library.G7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.norroto.library.Application;
import fr.norroto.library.R;
import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.BitmapUtils;
import fr.norroto.library.vcr.VCRContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Cycles through the eligible cameras one at a time, fetching and drawing each image. After each
 * full round it aligns all cameras on a shared reference date.
 */
public class G7Multiview extends G7Display 
{
	/** Object members*/
	private int m_Index;
	private boolean m_f_Page;
	private boolean m_f_SyncDate;
	private List<Camera>	m_CameraArray;
	private G7 				m_G7;
	private RET 			m_Ret;
	private long			m_ReferenceDate;

	/** Configuration */
	private static final int DELAY_BETWEEN_CONTROL 	= 750;
	/**
	 * Margin in date units applied to the chosen camera's date when play() clamps the reference
	 * date.
	 */
	private static final int EPSILON 				= 2;
	private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	
	/** Constructor */
	public G7Multiview(Application app)
	{
		// Init
		m_p_Application = app;
		m_p_EbooBox 	= m_p_Application.getM_p_EbooBox();
		m_CameraArray 	= new ArrayList<Camera>();
		m_G7 = G7.INIT;
		m_Ret = RET.OK;
	}
	
	private enum G7
	{	
		/**
		 * g7() has no case for IDLE, so the machine does nothing once it is there.
		 */
		IDLE, 		/** Inactif */
		INIT,		/** Etat d'initialisation des variables (optionnel) */
		FLAGS_TEST,	/** Etat de test des flags */
		DISPLAY,	/** Etat d'affichage des donnees */

		/** Requetes ... */
		Q_GET_IMAGE,
		R_GET_IMAGE, 

		/** Etape de rotation l'ecran */
		ROTATION,
		
		/** Mise à jour de la page */
		SET_PAGE,
		
		/** Mise à jour de la cameras */
		SET_CAMERA,
		
		/** Synchronisation de la page */
		SYNC_DATE,
	}
	
/************************************************************************
 *																		*
 *								  Machine à état 						*
 *																		*
 ************************************************************************/ 
	
	/**
	 * Machine à etat
	 */
	@Override
	public RET g7() 
	{	
		// Execution de la machine à état
		switch (m_G7)
		{
		// Etat INIT : Initialisation de la machine à état
		case INIT : 
			
			m_ReferenceDate 	= -1;
			List<Camera> cameras = m_p_EbooBox.getM_CameraList();			
			for (int i = 0 ; i < cameras.size() ; i++) {
				Camera c = cameras.get(i);
				
				// The reference date is the first positive camera date, or the current time if no
				// camera has one.
				if (m_ReferenceDate < 0 && c.getM_Date() > 0 ) {
    				m_ReferenceDate = c.getM_Date();
    			}
				
				c.setM_ImageRef(0);
				c.setM_CenterX((short)500);
				c.setM_CenterY((short)500);
				c.setM_Zoom((short)1);
				
    			switch (c.getM_DisplayMode()) {
    				case CALENDAR:
    					c.setM_Mode((byte)5);
    					break;
    				// VCR falls through into default, which adds nothing.
    				case VCR:
    					switch (c.getM_VCRContext().getM_VCRControl()) {
    						case PAUSE:
    						case PREVIOUS_EVENT:
    						case NEXT_EVENT:
    	    					c.setM_Mode((byte)5);
    	    					break;
    						default:
    							break;
    					}
    				default:
    					break;
    			}
			} 
    		if (m_ReferenceDate < 0) {
    			m_ReferenceDate = System.currentTimeMillis();
    		}
			
			// Starting at -1 makes the first setCamera() select index 0.
			m_Index 	= -1;
			m_f_Page 	= false;
			m_f_Rotation = 0;
			m_f_Display	 = false;
			m_f_SyncDate = false;
			// INIT goes straight to SET_PAGE so the camera list is built before anything is
			// fetched.
			m_G7 = G7.SET_PAGE;
			break;
			
		// Etat FLAGS_TEST : Aiguillage de la machine à état
		case FLAGS_TEST :
        
			// Priority order: page rebuild, rotation, display, date sync. With nothing pending the
			// next camera is selected.
			if (m_f_Page) {
				m_G7 = G7.SET_PAGE;
			} else if (isM_f_Rotation()) {
				m_G7 = G7.ROTATION;
			} else if (m_f_Display) {
				m_G7 = G7.DISPLAY;
			} else if (m_f_SyncDate) {
				m_G7 = G7.SYNC_DATE;
			} else {
				m_G7 = G7.SET_CAMERA;
			}
			break;
			
			
		case Q_GET_IMAGE :
			m_G7 = qGetImage();
			break;		
		case R_GET_IMAGE :
			m_G7 = rGetImage();
			break;
			
		case DISPLAY :
			m_G7 = display();
			break;

		case ROTATION :
			m_G7 = rotation();
			break;
			
		case SET_PAGE :
			m_G7 = setPage();
			break;
			
		case SET_CAMERA :
			m_G7 = setCamera();
			break;
			
		case SYNC_DATE :
			m_G7 = synchDate();
			break;
			
		default :
			break;
		}
		return m_Ret;
	}


/************************************************************************
 *																		*
 *							Gestion du changement de source				*
 *																		*
 ************************************************************************/ 

	/**
	 * Send a get image request
	 */
	@Override
	protected G7 qGetImage()
	{
		//On regarde si la source est affichable ....
		if ( m_p_Camera.isDisplayable() ) {
			//On envoie la requete de l'image
			if (m_p_EbooBox.getImage(m_p_Camera)) {
				return G7.R_GET_IMAGE;//Continue to loop ...
			}else {				
				// getImage() refused the request, so the state stays Q_GET_IMAGE and retries on
				// the next step.
				return m_G7;
			}	 
		} else {
			//Source non affichable, on affiche la mire 'forbidden' ...
			
			Bitmap bitmap 	   = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
			Canvas canvas      = new Canvas(bitmap);			
			Bitmap scaled_bmp  = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.forbidden);
			if (scaled_bmp != null) {
				// The placeholder fits in a square of half the shorter side, centred. A 640x480
				// camera gives 240.
				int max_smp = (int)(0.5f * Math.min(canvas.getWidth(),canvas.getHeight()));
				Bitmap rescaled_bmp =  BitmapUtils.resizeBitmap(scaled_bmp, max_smp, max_smp);				
				canvas.drawBitmap(rescaled_bmp, (canvas.getWidth()-rescaled_bmp.getWidth())/2, (canvas.getHeight()-rescaled_bmp.getHeight())/2, SCALE_PAINT);
				rescaled_bmp.recycle();
			}	
			
			
			m_p_Camera.setM_ImageRef(0);
			m_p_Camera.setM_ImageBitmap(bitmap);

			//On informe l'UI
			m_p_Application.sendChangeStateToListener(1, m_Ret);
					
			//On passe à la camera suivante
			return G7.FLAGS_TEST;
		}
		
	}

	/**
	 * Read a get image request
	 */
	@Override
	protected G7 rGetImage()
	{
		// Par defaut, on garde le meme etat ...
		G7 	l_MV = m_G7;
		
		// Traitement de la derniere requete ...
		m_Ret = m_p_EbooBox.answer();
		
		// Selon le resultat ...
		switch (m_Ret)
		{
		// R.A.S
		case OK : 
			m_f_Display = true;
			l_MV = G7.FLAGS_TEST;
			break;

		// Si erreur
		case TIMEOUT :
		case ERROR :
		case NO_NETWORK :
		case CONNECTION_CLOSED :
			m_p_Application.sendChangeStateToListener(-1, m_Ret);
			// On error the cycle stops in IDLE.
			l_MV = G7.IDLE;
			break;

		// Sinon
		default :
			break;
		}
		return l_MV;	
	}

	/**
	 * Display the current image
	 */
	@Override
	protected G7 display() {
		
		//Camera filtree : rien a afficher
		if(m_p_Camera.isFilterNoImage()){
			// For a filtered camera nothing is drawn and the UI is not notified.
			m_f_Display = false;
			return G7.FLAGS_TEST;
		}
		//Affichage Image selon le statut de la camera
		else{
			// Status 3 and 0 replace the image with a placeholder, and 1 merges the received
			// sub-images. Any other status only clears the flag.
			switch (m_p_Camera.getM_Status()) {
			case 3 : {
				Bitmap bitmap 	   = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
				Canvas canvas      = new Canvas(bitmap);			
				Bitmap scaled_bmp  = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.camera_disconnected);
				if (scaled_bmp != null) {
					int max_smp = (int)(0.5f * Math.min(canvas.getWidth(),canvas.getHeight()));
					Bitmap rescaled_bmp =  BitmapUtils.resizeBitmap(scaled_bmp, max_smp, max_smp);				
					canvas.drawBitmap(rescaled_bmp, (canvas.getWidth()-rescaled_bmp.getWidth())/2, (canvas.getHeight()-rescaled_bmp.getHeight())/2, SCALE_PAINT);
					rescaled_bmp.recycle();
				}				
				m_p_Camera.setM_ImageRef(0);
				m_p_Camera.setM_ImageBitmap(bitmap);

				//On informe l'UI
				m_p_Application.sendChangeStateToListener(1, m_Ret);
				
				break;
			}
				
			case 0 : 
				Bitmap bitmap1 	   = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
				Canvas canvas1     = new Canvas(bitmap1);			
				Bitmap scaled_bmp1 = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.no_image);				
				if (scaled_bmp1 != null) {
					int max_smp = (int)(0.5f * Math.min(canvas1.getWidth(),canvas1.getHeight()));
					Bitmap rescaled_bmp =  BitmapUtils.resizeBitmap(scaled_bmp1, max_smp, max_smp);					
					canvas1.drawBitmap(rescaled_bmp, (canvas1.getWidth()-rescaled_bmp.getWidth())/2, (canvas1.getHeight()-rescaled_bmp.getHeight())/2, SCALE_PAINT);
					rescaled_bmp.recycle();
				}				
				m_p_Camera.setM_ImageRef(0);
				m_p_Camera.setM_ImageBitmap(bitmap1);

				//On informe l'UI
				m_p_Application.sendChangeStateToListener(1, m_Ret);
				
				break;
				
			case 1 : 				
					// With no sub-image the current bitmap is kept and the UI is not notified.
					if (m_p_Camera.getM_NbImage() > 0 ) {

						// The canvas uses the received image size when it is known, otherwise the
						// camera size.
						Bitmap bitmap 	   = Bitmap.createBitmap(m_p_Camera.getM_ImageWidth() > 0 ? (int)m_p_Camera.getM_ImageWidth() : (int)m_p_Camera.getM_Width() ,
								m_p_Camera.getM_ImageHeight() > 0 ? (int)m_p_Camera.getM_ImageHeight() : (int)m_p_Camera.getM_Height() ,
								Bitmap.Config.RGB_565);
						Canvas canvas      = new Canvas(bitmap);

						Bitmap bmp_init = m_p_Camera.getM_ImageBitmap();
						// The previous bitmap is the base, so areas not covered by a sub-image
						// keep their last content.
						if (bmp_init != null)
							canvas.drawBitmap(bmp_init,0, 0,SCALE_PAINT);

						// Superposition des sous-images sur l'image courante
						ArrayList<Map<String, Object>> alist = m_p_Camera.getM_UnderImage();
						
						// The list needs at least getM_NbImage() entries, each with Short
						// offsetX/offsetY, Integer size and byte[] buffer. Any other type throws
						// ClassCastException.
						for (int i = 0; i < m_p_Camera.getM_NbImage(); i++) {
					
							Short x 	   =  (Short)alist.get(i).get("offsetX");
							Short y 	   =  (Short)alist.get(i).get("offsetY");							
							Integer size   =  (Integer)alist.get(i).get("size");
							Bitmap bmp_dec = BitmapUtils.decodeByteArray((byte [])alist.get(i).get("buffer"), 0, size, canvas.getWidth(), canvas.getHeight());

							if (bmp_dec != null) {
								canvas.drawBitmap(bmp_dec,x.floatValue(),y.floatValue(),SCALE_PAINT);
								alist.get(i).clear();
								bmp_dec.recycle();
							}
						}
						// Sub-images are consumed: each is drawn once, and the list is emptied
						// even for entries that failed to decode.
						alist.clear();

						m_p_Camera.setM_ImageBitmap(bitmap);

						//On informe l'UI
						m_p_Application.sendChangeStateToListener(1, m_Ret);
					} 
				break;
			}
		}
		
		//On reset le flag
		m_f_Display = false;
		
		//On passe à la camera suivante
		return G7.FLAGS_TEST;
	}
	

	/**
	 * Display the rotation of the current image
	 */
	@Override
	protected G7 rotation() 
	{		
		// Rotation only cancels a pending page rebuild; no image is refetched.
		m_f_Page = false;
		//On reset le flag
		setM_f_Rotation(false);
		
		//On passe à la camera suivante
		return G7.FLAGS_TEST;
	}

	protected G7 setPage() 
	{		
		// Every camera, eligible or not, loses its image and gets the reference date. Only
		// eligible cameras join the cycle.
		m_CameraArray.clear();
		
		List<Camera> cameras = m_p_EbooBox.getM_CameraList();			
		for (int i = 0 ; i < cameras.size() ; i++) {
			Camera c = cameras.get(i);
			c.setM_ImageRef(0);
			c.setM_ImageBitmap(null);

			c.setM_Date(m_ReferenceDate);
			if (c.isM_f_Eligible()) {
				m_CameraArray.add(c);
			}
		}
		
		// Starting at -1 restarts the cycle at index 0.
		m_Index 	= -1;
		m_f_Page 	= false;
		
		// Fini
		return G7.FLAGS_TEST;
	}
	
	protected G7 setCamera() 
	{
		// With no eligible camera there is nothing to select until the next page rebuild.
		if (m_CameraArray.isEmpty()) {
			return G7.FLAGS_TEST;
		}
		
		// Prend la camera suivante
		if (m_Index == m_CameraArray.size() - 1) {
			m_Index = 0;
		} else {
			m_Index++;
		}
		
		m_p_Camera = m_CameraArray.get(m_Index);
		
		// Si c'est la derniere ...
		if (m_Index == m_CameraArray.size() - 1) {
			// Display has priority, so the last camera's image is shown before SYNC_DATE runs and
			// the cycle wraps.
			m_f_SyncDate = true;
		}
		
		//On passe à la camera suivante
		return G7.Q_GET_IMAGE;
	}
	
	protected G7 synchDate() 
	{		
		// Par defaut, on garde le meme etat ...
		G7 	l_MV = m_G7;
		
		//Selon le mode de la vue ...
		switch (m_p_Camera.getM_DisplayMode())
		{
		case VCR :

			//Selon la commande VCR en cours ...
			VCRContext l_Vcr = m_p_Camera.getM_VCRContext();
			// Play wins over previous image, and previous image over next image.
			l_MV = (l_Vcr.isM_f_Play()) ? play() : (l_Vcr.isM_f_PreviousImage()) ? previousImage() : (l_Vcr.isM_f_NextImage()) ? nextImage() : G7.FLAGS_TEST;
			break;

		case CALENDAR :
			l_MV = G7.FLAGS_TEST;
			break;
			
		case REAL_TIME :
			l_MV = G7.FLAGS_TEST;
			break;
		default : 
		}
		// This is cleared even when previousImage() or nextImage() keep SYNC_DATE. Staying in that
		// state re-runs this method each step until the delay has passed.
		m_f_SyncDate = false;
		return l_MV;
	}
	protected G7 play()
	{
		Camera cam 	= null;
		float delta = -1;
		
		// Among displayable cameras with status > 0, keeps the one furthest behind in play
		// direction: the lowest date forward, the highest backward. delta comes from the first
		// such camera only.
		for (int i = 0; i < m_CameraArray.size(); i++) {
			Camera c = m_CameraArray.get(i);
			if (c.isDisplayable() && (c.getM_Status() > 0)) {
				if (delta < 0) {
					delta = System.currentTimeMillis() - c.getM_TimeStamp();
					cam = c;
				} else {
					if (cam.getM_VCRContext().getM_ReadSpeed() > 0 ) {
						if (cam.getM_Date() <= c.getM_Date()) {
							continue;
						} else {
							cam = c;
						}
					} else {
						if (cam.getM_Date() >= c.getM_Date()) { 
							continue;
						} else {
							cam = c;
						}
					}
				}
			}
		}
		
		//Si aucune camera valide
		if (delta < 0) return G7.FLAGS_TEST;
		// Date de reference selon la vitesse de lecture et le temps ecoule
		m_ReferenceDate  = cam.getM_RequestedDate() + (int)(cam.getM_VCRContext().getM_ReadSpeed() * delta);
		// Reference = requested date + speed x delta, truncated, and never behind the chosen
		// camera. Speed 2, 500 ms and requested date 10000 give 11000; a camera date of 11500
		// turns it into 11502. Speed -1 gives 9500, and a camera date of 9400 turns it into 9398.
		if (cam.getM_VCRContext().getM_ReadSpeed() > 0) {
			m_ReferenceDate = m_ReferenceDate < cam.getM_Date() ? cam.getM_Date() + EPSILON : m_ReferenceDate;  
		}else {
			m_ReferenceDate = m_ReferenceDate > cam.getM_Date() ? cam.getM_Date() - EPSILON : m_ReferenceDate;  			
		}
	
		// Every camera in the cycle gets the same date.
		for (int i = 0; i < m_CameraArray.size(); i++) {
			m_CameraArray.get(i).setM_Date(m_ReferenceDate);
		}
	
		return G7.FLAGS_TEST;
	}

	
	protected G7 previousImage()
	{
		//Par defaut, on garde le meme etat ...
		G7 	l_MV = m_G7;
				
		Camera cam = null;
		float delta = 0;
		for (int i = 0; i < m_CameraArray.size(); i++) {
			Camera c = m_CameraArray.get(i);
			// Camera 0 is the starting choice even if it is not displayable, and it alone gives
			// the elapsed time. The list must not be empty.
			if (i == 0) {
				delta = System.currentTimeMillis() - c.getM_TimeStamp();
				cam = c;
			} else{
				// Keeps the latest date among displayable cameras that have images.
				if (c.isDisplayable() && (c.getM_NbImage() > 0) && (cam.getM_Date() < c.getM_Date())) { 
					cam = c;
				} 
			}
		}
		
		// Only the reference date moves here; cameras receive it when setPage() runs.
		m_ReferenceDate = cam.getM_Date();

		//Attendre DELAY_BETWEEN_CONTROL avant de revenir au multi view
		if (delta >= DELAY_BETWEEN_CONTROL) {
			l_MV = G7.FLAGS_TEST;
		}
		
		return l_MV;
	}
	
	
	protected G7 nextImage() 
	{
		//Par defaut, on garde le meme etat ...
		G7 	l_MV = m_G7;
				
		Camera cam = null;
		float delta = 0;
		for (int i = 0; i < m_CameraArray.size(); i++) {
			Camera c = m_CameraArray.get(i);
			if (i == 0) {
				delta = System.currentTimeMillis() - c.getM_TimeStamp();
				
				cam = c;
			} else{
				// Keeps the earliest date among displayable cameras that have images.
				if (c.isDisplayable() && (c.getM_NbImage() > 0) && (cam.getM_Date() > c.getM_Date())) { 
					cam = c;
				} 
			}
		}
		
		m_ReferenceDate = cam.getM_Date();

		//Attendre DELAY_BETWEEN_CONTROL avant de revenir au multi view
		if (delta >= DELAY_BETWEEN_CONTROL) {
			l_MV = G7.FLAGS_TEST;
		}
		
		return l_MV;
	}
	
/************************************************************************
 *																		*
 *							   Fonctions diverses						*
 *																		*
 ************************************************************************/ 	
	public List<Camera> getM_CameraArray() {
		return m_CameraArray;
	}

	/**
	 * m_Index is kept, so it must be at most the new size minus 1 for setCamera().
	 */
	public void setM_CameraArray(List<Camera> m_CameraArray) {
		this.m_CameraArray = m_CameraArray;
	}	

	public boolean isM_f_Page() {
		return m_f_Page;
	}

	/**
	 * Setting true makes the next FLAGS_TEST rebuild the camera list ahead of any other flag.
	 */
	public void setM_f_Page(boolean m_f_Page) {
		this.m_f_Page = m_f_Page;
	}

	
}
