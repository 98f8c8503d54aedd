/*
 * Static helpers for a zoom view: they clamp a Point in place, turn a cross position in the image
 * into a PTZ center, step an integer zoom, and map a zoom ratio onto a value bounded to [-1000,
 * 1000]; they share no state.
 */
package fr.norroto.library.zoom;

import android.graphics.Point;

public class ZoomUtils 
{
	public final static float ZOOM_LIM_SUP = 1.1f;
	public final static float ZOOM_LIM_INF = 0.9f;
	
	public static void centerLimitPTZ(Point center, int MaxSize)
	{
		//on vérifie que les valeurs récupérées sont dans les limites
		if(center.x < 0)
			center.x = 0;
		else if(center.x > MaxSize)
			center.x = MaxSize;
		
		if(center.y < 0)
			center.y = 0;
		else if(center.y > MaxSize)
			center.y = MaxSize;
	}
	//Calcul le limite du cross selon le zoom
	public static void centerLimit(Point center, int zoom, int HeightIm)
	{
		// Both axes use HeightIm; e.g. HeightIm 480, zoom 2 gives limits 120 and 360; a zoom of 0
		// throws ArithmeticException.
		int limitInf = HeightIm/(2*zoom);
		int limitSup = HeightIm - limitInf;
		
		//on vérifie que les valeurs récupérées sont dans les limites
		if(center.x < limitInf)
			center.x = limitInf;
		else if(center.x > limitSup)
			center.x = limitSup;
		
		if(center.y < limitInf)
			center.y = limitInf;
		else if(center.y > limitSup)
			center.y = limitSup;
	}
	
	public static void calculateCenterZoom( Point centerPtz, Point coordinateCross, int imWith, int imHeight, float ZoomRatio )
	{
		// Example: imWith 640, cross x 480, ZoomRatio 2 gives (480-320)/640 = 0.25, times 500, so
		// 125.
		centerPtz.x = (int)((float)(coordinateCross.x-((float)imWith/(float)2))/(float)imWith*(1000/ZoomRatio));
		centerPtz.y = (int)((float)(coordinateCross.y-((float)imHeight/(float)2))/(float)imHeight*(1000/ZoomRatio));
	}
	
	public static int calculateZoom( int PreviousZoom, float scaleFactor, short minZoom, short maxZoom )
	{
		int newZoom = (int)((float)PreviousZoom*scaleFactor);
		// Truncation can leave the zoom unchanged, e.g. 5 * 1.15 = 5.75 becomes 5, so a scale
		// outside [0.9, 1.1] still moves it by one, here to 6.
		if(newZoom == PreviousZoom)
		{
			if(scaleFactor < ZOOM_LIM_INF)
				newZoom--;
			else if(scaleFactor > ZOOM_LIM_SUP)
				newZoom++;
		}
		
		if(newZoom < minZoom)
			newZoom = minZoom;
		else if(newZoom > maxZoom)
			newZoom = maxZoom;
		
		return newZoom;
	}
	
	public static float calculateZoomPTZ(float ZoomRatio)
	{
		float result;
		if(ZoomRatio < 1)
			result = ZoomRatio * 1000 / 0.999f - 1000;
		else
			result = ZoomRatio * 1000 / 20;
		
	// Example: ratio 10 gives 500, times 4 is 2000, clamped below to 1000.
	result *= 4;
	
	//On vérifie que l'on ne dépasse pas les bornes
	if(result > 1000)
		result = 1000;
	else if(result < -1000)
		result = -1000;
		
		return result;
	}
}
