/*
 * Keeps a static registry of collage layouts that every LayoutProvider instance shares, and
 * answers lookups by id, by collage and by hole count. Layouts come in through the static
 * addLayout. A repeated id is ignored, so the first registration wins.
 */
package com.ixneren.common.android.collagemaker;

import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.collagemaker.model.Layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LayoutProvider {

	private static Map<String, Layout> layoutsById = new HashMap<String, Layout>();
	private static List<Layout> allLayouts = new ArrayList<Layout>();
	private static int maxHoleCount = 0;
	
	private static List<Layout>[] layoutsByHoleCount = new List[10];

	public static void addLayout(Layout layout){
		String id = layout.getId();
		if(layoutsById.containsKey(id)){
			new StringBuilder().append( "Skipping already added layout: ").append(id);
			return;
		}
		layoutsById.put(id, layout);
		allLayouts.add(layout);
		maxHoleCount = Math.max(layout.getHoles().size(), maxHoleCount);
	}

	public Layout getCollageLayout(Collage collage) {
		// A Layout object set on the collage takes precedence over its layout id.
		if(collage.getLayout() != null){
			return collage.getLayout();
		}
		
		return layoutsById.get(collage.getLayoutId());
	}
	
	public Layout getLayoutById(String id) {
		return layoutsById.get(id);
	}
	
	
	/**
	 * Builds the list of non-hidden layouts with exactly holeCount holes on the first request and
	 * caches it, so layouts added afterwards do not appear for that count. holeCount must be 0 to
	 * 9, the size of the cache array.
	 */
	public List<Layout> getLayoutsWithHoles(int holeCount) {
		List<Layout> layouts = layoutsByHoleCount[holeCount];
		if (layouts == null) {
			layouts = new ArrayList<Layout>();
			layoutsByHoleCount[holeCount] = layouts;
			for (Layout layout : allLayouts) {
				if (layout.getHoles().size() == holeCount && !layout.isHidden()) {
					layouts.add(layout);
				}
			}
		}
		return layouts;
	}
	
	public Layout getRandomLayout(int holeCount) {
		List<Layout> layoutsWithHoles = getLayoutsWithHoles(holeCount);
		// With an empty list the index is 0, and get throws IndexOutOfBoundsException.
		final int idx = ((int)(Math.random() * layoutsWithHoles.size()));
		return layoutsWithHoles.get(idx);
	}
}
