package com.ixneren.common.android.collagemaker.model;

import com.ixneren.common.Proguard;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of holes. The type groups layouts by look ("rect", "diagonal", "circle", "star",
 * "heart", or "" for none).
 */
public class Layout implements Proguard.Keep {
	private String id;
	private String type;
	private int variant;
	private boolean straightEdged;
	private boolean hidden;
	private List<Hole> holes = new ArrayList<Hole>();

	/**
	 * straightEdged is set for the layouts whose holes are all polygons with straight edges.
	 */
	public Layout(String id, String type, int variant, boolean straightEdged, Hole[] holes) {
		this.id = id;
		this.type = type;
		this.variant = variant;
		this.straightEdged = straightEdged;
		for (Hole hole : holes) {
			this.holes.add(hole);
		}
	}

	public String getId() {
		return id;
	}

	public List<Hole> getHoles() {
		return holes;
	}

	/**
	 * Hidden layouts are left out of the random picks.
	 */
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public Layout clone() {
		// The holes are cloned, so edits to the copy don't reach this layout.
		Hole[] copies = new Hole[holes.size()];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = holes.get(i).clone();
		}
		Layout layout = new Layout(id, type, variant, straightEdged, copies);
		layout.hidden = hidden;
		return layout;
	}
}
