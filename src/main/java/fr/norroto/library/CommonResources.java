/*
 * Holds process-wide shared objects in static fields keyed by RESSOURCES: set casts the object to
 * the field's type, and get returns it as Object, or null until it has been set.
 */
package fr.norroto.library;

import android.graphics.Bitmap;

public abstract class CommonResources {
	
	public enum RESSOURCES {
		ADVERT_BITMAP
	}
	
	private static Bitmap  m_advertBitmap = null;
	
	private CommonResources() {
		m_advertBitmap = null;
	}
	
	public static void set(RESSOURCES resourceIdentifier, Object object) {
		switch (resourceIdentifier) {
		case ADVERT_BITMAP :
			m_advertBitmap = (Bitmap) object;
			break;
		}
	}
	
	public static Object get(RESSOURCES resourceIdentifier) {
		switch (resourceIdentifier) {
		case ADVERT_BITMAP :
			return m_advertBitmap;
		}
		
		return null;
	}
}
