/*
 * Describes one hole of a collage layout. Static factories build it from coordinates in units of
 * the 512-wide reference background, and the values are stored divided by that width. What points
 * holds depends on the factory: a circle keeps its radius, rectangles keep half width and half
 * height, and paths and hexagons keep x,y vertex pairs. Width and height are full extents. The
 * getAdjusted methods scale the stored values back up by the actual background width and use that
 * width for both axes.
 */
package com.ixneren.common.android.collagemaker.model;

import com.ixneren.common.Proguard;

import java.util.Arrays;

public class Hole implements Proguard.Keep {
	private float cx;
	private float cy;
	private float width;
	private float height;
	private float[] points;
	
	public Hole() {
	}

	// Coordinates are given in units of a 512 wide background.
	public static Hole newCircle(float centerx, float centery, float radius) {
		Hole hole = new Hole(centerx, centery, new float[]{radius});
		hole.width = 2 * radius / Background.STARTDARD_UNITS_WIDTH;
		hole.height =  2 * radius / Background.STARTDARD_UNITS_WIDTH;
		return hole;
	}
	
	/*
	 * 
	 0__________0
	 \          /
	 o	    o
	 /          \
	 o__________o
	 x
	 */
	public static Hole newHexagonH(float centerx, float centery, float radius) {
		float[] data = new float[12];
		float halfRadius = radius / 2;
		// Half the height of a regular hexagon, r·√3/2. For example, radius 100 gives halfRadius
		// 50 and y of about 86.6.
		float y = (float) Math.sqrt(radius * radius -halfRadius * halfRadius);
		data[0] = centerx - radius;
		data[1] = centery;
		
		data[2] = centerx - halfRadius;
		data[3] = centery - y;
		
		data[4] = centerx + halfRadius;
		data[5] = centery - y;
		
		data[6] = centerx + radius;
		data[7] = centery;
		
		data[8] = centerx + halfRadius;
		data[9] = centery + y;
		
		data[10] = centerx - halfRadius;
		data[11] = centery + y;
		
		return newPath(data);
	}
	
	/*
	 * 
	 o	o
	 \      /
	 o	      o
	 |          |
	 o	      o
	 /      \
	 o	o
	 x
	 */
	public static Hole newHexagonV(float centerx, float centery, float radius) {
		float[] data = new float[12];
		float halfRadius = radius / 2;
		float x = (float) Math.sqrt(radius * radius -halfRadius * halfRadius);
		data[0] = centerx;
		data[1] = centery - radius;
		
		data[2] = centerx - x;
		data[3] = centery - halfRadius;
		
		data[4] = centerx - x;
		data[5] = centery + halfRadius;
		
		data[6] = centerx;
		data[7] = centery + radius;
		
		data[8] = centerx + x;
		data[9] = centery + halfRadius;
		
		data[10] = centerx + x;
		data[11] = centery - halfRadius;
		
		return newPath(data);
	}
	
	public static Hole newPath(float ...points) {
		float maxX = 0;
		float minX = Float.MAX_VALUE;
		float maxY = 0;
		float minY = Float.MAX_VALUE;
		// Reads x,y pairs, and a trailing odd value is skipped. maxX and maxY start at 0, so the
		// box expects non-negative coordinates.
		for (int i=0; i< points.length-1; i+=2) {
			float x = points[i];
			float y = points[i+1];
			maxX = Math.max(maxX, x);
			minX = Math.min(minX, x);
			maxY = Math.max(maxY, y);
			minY = Math.min(minY, y);
		}
		
		// The center is the midpoint of the bounding box. For example, points
		// (0,0),(256,0),(128,128) give center (128,64), width 0.5 and height 0.25.
		Hole hole = new Hole((minX+maxX)/2, (minY+maxY)/2, points);
		hole.width = (maxX-minX) / Background.STARTDARD_UNITS_WIDTH;
		hole.height = (maxY-minY) / Background.STARTDARD_UNITS_WIDTH;
		return hole;
	}
	
	public static Hole newRectCenter(float centerX, float centerY, float width, float height) {
		// Here width and height are half sizes: newRectCenter(256,256,128,64) stores points
		// [0.25,0.125], a full width of 0.5 and a height of 0.25.
		Hole hole = new Hole(centerX, centerY, new float[]{width, height});
		hole.width = 2 * width / Background.STARTDARD_UNITS_WIDTH;
		hole.height =  2 * height / Background.STARTDARD_UNITS_WIDTH;
		return hole;
	}
	
	public static Hole newRectCorners(float left, float top, float right, float bottom) {
		float width = right-left;
		float height = bottom-top;
		// Stores half sizes as points, the same form newRectCenter uses.
		Hole hole = new Hole((left+right)/2, (top+bottom)/2, new float[]{width/2, height/2});
		hole.width = width / Background.STARTDARD_UNITS_WIDTH;
		hole.height =  height / Background.STARTDARD_UNITS_WIDTH;
		return hole;
	}

	/**
	 * Width and height stay at 0 here; each factory sets them afterwards.
	 */
	private Hole(float centerx, float centery, float[] points) {
		this.cx = centerx / Background.STARTDARD_UNITS_WIDTH;
		this.cy = centery / Background.STARTDARD_UNITS_WIDTH;
		
		this.points = new float[points.length];
		for (int i=0; i<points.length; i++) {
			this.points[i] = points[i] / Background.STARTDARD_UNITS_WIDTH;
		}
	}

	public float getAdjustedCenterX(float backgroundWidth) {
		return cx * backgroundWidth;
	}

	public float getAdjustedCenterY(float backgroundWidth) {
		// Scales Y by backgroundWidth too, because cy was normalized by the width.
		return cy * backgroundWidth;
	}
	
	public float[] getAdjustedPoints(float backgroundWidth) {
		float[] adjusted = new float[points.length];
		for (int i=0; i<points.length; i++) {
			adjusted[i] = points[i] * backgroundWidth;
		}
		return adjusted;
	}

	public float getCenterX() {
		return cx;
	}

	public float getCenterY() {
		return cy;
	}

	public float getHeight() {
		return height;
	}

	public float[] getPoints() {
		// Returns the internal array, so writing to it changes this hole.
		return points;
	}

	public float getWidth() {
		return width;
	}
	
	@Override
	public Hole clone() {
		Hole hole = new Hole();
		hole.cx = cx;
		hole.cy = cy;
		// The points array is copied so the clone can be changed independently.
		hole.points = Arrays.copyOf(this.points, this.points.length);
		hole.width = width;
		hole.height = height;
		return hole;
	}
}
