/*
 * Holds one hotspot's values as public mutable fields. The constructor fills only the values taken
 * from the hotspot data; paintStroke, paintCircle and rectCircle stay null until the drawing code
 * sets them, and isSelected starts false.
 */
package net.dravafen.papertrell.components.microapp.infographic;

import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One numbered hotspot of an infographic: where it sits on the image (in decoded-bitmap pixels),
 * the link it stands for, its colours and zoom, and the paints and rectangle the view draws and
 * hit-tests it with.
 */
public class PointData
{
	public String link;
	/** The label drawn inside the circle (the point's key in the JSON). */
	public String key;
	public int xPos;
	public int yPos;
	public int normalCirclecolour;
	public int highlightedCirclecolour;
	public int normalTextcolor;
	public int highlightedTextcolor;
	/** Marker size from the JSON "size". */
	public float pointRadius;
	public String animation;
	/** Zoom used when the view zooms to this point. */
	public float zoomfactor;
	public Paint paintStroke;
	public Paint paintCircle;
	public RectF rectCircle;
	public boolean isSelected = false;

	public PointData(String link, int normalCirclecolour, int highlightedCirclecolour, int normalTextcolor,
			int highlightedTextcolor, float size, String animation, float zoomfactor, int xPos, int yPos, String key)
	{
		this.link = link;
		this.normalCirclecolour = normalCirclecolour;
		this.highlightedCirclecolour = highlightedCirclecolour;
		this.normalTextcolor = normalTextcolor;
		this.highlightedTextcolor = highlightedTextcolor;
		// The size argument is stored as pointRadius as given, with no halving or other
		// conversion.
		this.pointRadius = size;
		this.animation = animation;
		this.zoomfactor = zoomfactor;
		this.xPos = xPos;
		this.yPos = yPos;
		this.key = key;
	}
}
