package fr.norroto.library.G7;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.MediaStore;

import fr.norroto.library.Application;
import fr.norroto.library.device.CameraLive;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.zoom.ZoomUtils;

/**
 * State machine for one live camera. Each g7() call runs one step and returns the result of the
 * last image request.
 */
public class G7CameraLive extends G7SingleView 
{
	private CameraLive		m_p_CameraLive;
	
	/**
	 * Constructor
	 */
	public G7CameraLive(Application p_Application)
	{
		m_p_Application 	= p_Application;
		m_p_CameraLive		= p_Application.getM_p_CameraLive();
		m_p_Camera 			= p_Application.getM_p_Camera();
		
		m_G7 = G7.INIT;
	}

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
			// INIT clears every pending action, so any flag set before the first step is dropped.
			m_p_Camera.setM_Zoom((short)1);
			m_f_Rotation 		= 0;
			m_f_Slide 			= m_f_Zoom = m_f_Display = m_f_Snapshot = false;
			m_Ret = RET.OK;
			m_G7 = G7.FLAGS_TEST;
			break;
			
		// Etat FLAGS_TEST : Aiguillage de la machine à état
		case FLAGS_TEST :
        
			// Flags are tested in priority order: rotation, slide, zoom, snapshot, display. With
			// none set, the loop fetches a new image.
			if (isM_f_Rotation())
			{
				m_G7 = G7.ROTATION;
			}
			else if (m_f_Slide)
			{
				// Pilotable cameras are moved by a PTZ request. Otherwise the slide only clears
				// its flag and refetches the image.
				if(m_p_Camera.isPilotable()){
					m_G7 = G7.Q_PTZ_SLIDE;
				}
		    	else{
		    		m_G7 = G7.SLIDE;
				}
			}
			else if (m_f_Zoom)
			{
				if(m_p_Camera.isPilotable()){
					m_G7 = G7.Q_PTZ_ZOOM;
				}
				else{
					m_G7 = G7.ZOOM;
				}
			}
			else if (m_f_Snapshot)
			{
				m_G7 = G7.SNAPSHOT;
			}
			else if (m_f_Display)
			{
				m_G7 = G7.DISPLAY;
			}
			else
			{
				m_G7 = G7.Q_GET_IMAGE;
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
		
		case SLIDE :
			m_G7 = slide();
			break;
		case Q_PTZ_SLIDE :
			m_G7 = qPTZSlide();
			break;
		case R_PTZ_SLIDE :
			m_G7 = rPTZSlide();
			break;
			
		case ZOOM :
			m_G7 = zoom();
			break;
		case Q_PTZ_ZOOM :
			m_G7 = qPTZZoom();
			break;	
		case R_PTZ_ZOOM :
			m_G7 = rPTZZoom();
			break;
			
		case SNAPSHOT :
			m_G7 = snapshot();
			break;
			
		default :
			break;
		}
		// This is the last image answer, or OK after INIT. Snapshot and PTZ steps do not change
		// it.
		return m_Ret;
	}

	
/************************************************************************
 *																		*
 *							Gestion des requetes						*
 *																		*
 ************************************************************************/ 

	/**
	 * Send a get image request
	 */
	@Override
	protected G7 qGetImage()
	{
		m_p_CameraLive.getImage();
		return G7.R_GET_IMAGE;	
	}
	
	/**
	 * Read a get image request
	 */
	@Override
	protected G7 rGetImage()
	{
		// Par defaut, on garde le meme etat ...
		G7 	l_G7 = m_G7;
		
		// Traitement de la derniere requete ...
		m_Ret = m_p_CameraLive.answer();
		
		// Selon le resultat ...
		switch (m_Ret)
		{
		// R.A.S
		case OK : 
			// The image is shown on the next FLAGS_TEST pass unless a higher-priority flag is set.
			m_f_Display = true;
			l_G7 = G7.FLAGS_TEST;
			break;
		// Si erreur
		case TIMEOUT :
		case ERROR :
		case NO_NETWORK :
		case CONNECTION_CLOSED :
			m_p_Application.sendChangeStateToListener(-1, m_Ret);
			break;
		// Sinon
		default :
			break;
		}
		// Except on OK the state stays R_GET_IMAGE, so answer() is read again on the next call.
		return l_G7;	
	}

	/**
	 * Display the current image
	 */
	@Override
	protected G7 display() 
	{
		//On informe l'UI
		m_p_Application.sendChangeStateToListener(1, m_Ret);
		
		// Reset des flags
		m_f_Display = false;
		
		// Fini
		return G7.FLAGS_TEST;
	}
	
	
/************************************************************************
 *																		*
 *								  Gestion de la rotation				*
 *																		*
 ************************************************************************/ 
	
	/**
	 * Display the rotation of the current image
	 */
	@Override
	protected G7 rotation() 
	{
		//Inverse W et H de la camera
		short w = m_p_Camera.getM_Width();
		// Width and height swap for the rotated view before the image is requested again.
		m_p_Camera.setM_Width(m_p_Camera.getM_Height());
		m_p_Camera.setM_Height(w);
		
		//On reset le flag
		setM_f_Rotation(false);
		
		//On relance la requete d'image
		return G7.Q_GET_IMAGE;
	}

/************************************************************************
 *																		*
 *								  Gestion du Glisser					*
 *																		*
 ************************************************************************/ 
	
	/**
	 * Perform Sliding the current image
	 */
	@Override
	protected G7 slide() 
	{
		//Reset Slide
		m_f_Slide = false;
		
		//On lance la requete du Slide
		return G7.Q_GET_IMAGE;
	}
	
	/**
	 * Ask to slide the PTZ camera
	 */
	@Override
	protected G7 qPTZSlide() 
	{
		// Calcul des coordonnees
		Point l_CamPt = new Point();
		// The end point is shifted by the offset from the start point to the view centre, scaled
		// to 0..1000, then mirrored. In an 800x600 view with Pt1 (500,300) and Pt2 (400,300): x =
		// 300 -> 375 -> 625, y = 300 -> 500 -> 500.
		l_CamPt.x = m_Pt2.x + (m_ViewWidth / 2 - m_Pt1.x);
		l_CamPt.y = m_Pt2.y + (m_ViewHeight / 2 - m_Pt1.y);
		// This is integer division, so the view width and height must not be 0.
		l_CamPt.x = l_CamPt.x * 1000 / m_ViewWidth ;
		l_CamPt.y = l_CamPt.y * 1000 / m_ViewHeight ;
		l_CamPt.x = 1000 - l_CamPt.x;
		l_CamPt.y = 1000 - l_CamPt.y;
		ZoomUtils.centerLimitPTZ(l_CamPt, 1000);
		
		m_p_Camera.setM_PTZ_X(l_CamPt.x);
		m_p_Camera.setM_PTZ_Y(l_CamPt.y);
		// Z is sent as 0 for a slide.
		m_p_Camera.setM_PTZ_Z(0);
		
		// On envoi la requete 			
		m_p_CameraLive.PTZSlide();
		return G7.R_PTZ_SLIDE;
	}

	/**
	 * Read the answer of the PTZ slide request
	 */
	@Override
	protected G7 rPTZSlide() 
	{
		// Par defaut, on garde le meme etat ...
		G7 	l_G7 = m_G7;
		
		// Traitement de la derniere requete ...
		RET l_Ret = m_p_CameraLive.answer();
		
		// Selon le resultat ...
		switch (l_Ret)
		{
		case OK :
			// Fini ...
			l_G7 = G7.Q_GET_IMAGE;
			// Until OK the state stays R_PTZ_SLIDE and answer() is polled on each call.
			m_f_Slide = false;
			break;

		// Otherwise
		default :
			break;
		}
		return l_G7;
	}
	
/************************************************************************
 *																		*
 *								  Gestion du Zoom						*
 *																		*
 ************************************************************************/ 
	
	/**
	 * Perform the zoom on the current image
	 */
	@Override
	protected G7 zoom() 
	{
		//Reset Zoom
		m_f_Zoom = false;
		
		//On lance la requete du zoom
		return G7.Q_GET_IMAGE;
	}

	/**
	 * Ask to zoom the PTZ camera
	 */
	@Override
	protected G7 qPTZZoom() 
	{
		// Calcul des coordonnees
		Point l_CamPt = new Point();
		// The start point is scaled to 0..1000 without mirroring. For example, (200,150) in
		// 800x600 gives (250,250).
		l_CamPt.x = m_Pt1.x ;
		l_CamPt.y = m_Pt1.y ;
		l_CamPt.x = l_CamPt.x * 1000 / m_ViewWidth ;
		l_CamPt.y = l_CamPt.y * 1000 / m_ViewHeight ;
		
		m_p_Camera.setM_PTZ_X(l_CamPt.x);
		m_p_Camera.setM_PTZ_Y(l_CamPt.y);
		// The zoom factor times 100 is truncated: 1.5 gives 150 and 1.257 gives 125.
		m_p_Camera.setM_PTZ_Z((int)(m_Zoom * 100));
		
		// On envoi la requete 
		m_p_CameraLive.PTZZoom();
		return G7.R_PTZ_ZOOM;
	}

	/**
	 * Read the answer of the PTZ zoom request
	 */
	@Override
	protected G7 rPTZZoom() 
	{
		// Par defaut, on garde le meme etat ...
		G7 	l_G7 = m_G7;
		
		// Traitement de la derniere requete ...
		RET l_Ret = m_p_CameraLive.answer();
		
		// Selon le resultat ...
		switch (l_Ret)
		{
		case OK :
			// Fini ...
			l_G7 = G7.Q_GET_IMAGE;
			// Until OK the state stays R_PTZ_ZOOM and answer() is polled on each call.
			m_f_Zoom = false;
			break;

		// Otherwise
		default :
			break;
		}
		return l_G7;
	}
	
/************************************************************************
 *																		*
 *								  Gestion du Snapshot					*
 *																		*
 ************************************************************************/ 
	
	/**
	 * Save the current image in the gallery
	 */
	protected G7 snapshot()
	{
		String l_Uri = null;
		
		// On enregistre l'image dans la gallery d'android
		Bitmap bitmap = m_p_Camera.getM_ImageBitmap();
		// insertImage returns null when the gallery write fails, so a missing bitmap and a failed
		// write both report PHOTO_NOT_SHOT.
		if (bitmap != null)
			l_Uri = MediaStore.Images.Media.insertImage(m_p_Application.getApplicationContext().getContentResolver(), m_p_Camera.getM_ImageBitmap(),null,null);
		
		// En cas d'erreur, on notifie la vue
		if ((bitmap == null) || (l_Uri == null))
		{
			m_p_Application.sendChangeStateToListener(-1, RET.PHOTO_NOT_SHOT);
		}
		
		// The flag is cleared even on failure, so a failed snapshot is not retried.
		m_f_Snapshot = false;
		
		// Fini
		return G7.FLAGS_TEST;
	}
	
}
