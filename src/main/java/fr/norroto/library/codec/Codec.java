package fr.norroto.library.codec;

import android.graphics.Bitmap;

import fr.norroto.library.error.Error.RET;

/**
 * startCodec starts a Thread, so call it only once per instance. getImage hands each decoded frame
 * out once and returns null until a new one arrives.
 */
public interface Codec
{
	/**
	 * Démarre le Thread
	 */
	void startCodec();

	/**
	 * Ordonne l'arrét du Thread
	 */
	void stopCodec();

	/**
	 * Fonction de réponse
	 * 
	 * @return Le code de réponse
	 */
	RET answer();

	/**
	 * Retourne 1 image décodé
	 * 
	 * @param sampleWidth
	 *            La width d'échantillonage
	 * @param sampleHeight
	 *            La Height d'échantillonage
	 * @return Une image
	 */
	Bitmap getImage(int sampleWidth,int sampleHeight);
}
