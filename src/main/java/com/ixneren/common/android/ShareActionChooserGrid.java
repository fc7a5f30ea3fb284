/*
 * Builds a GridView that lists caller-added custom views first, then the activities that can
 * handle a share intent, and reports taps on either kind to a listener. create() reads the custom
 * resolve list and package filters once to build the target list, attaches the adapter and sizes
 * the columns to the screen width. The adapter and the click handler use the same index scheme:
 * positions below the custom-view count address customViews, and later positions are shifted down
 * by that count into resolveInfos. Package filters move matching targets to the front without
 * dropping the others.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixneren.android.common.lib.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ShareActionChooserGrid implements AdapterView.OnItemClickListener {

	private static final String TAG = ShareActionChooserGrid.class.getSimpleName();
	private Context context;
	private Intent intent;
	/**
	 * Ordered targets shown after the custom views; null until create() fills it from
	 * buildResolveList().
	 */
	private List<ResolveInfo> resolveInfos;
	/**
	 * When non-empty, this list is used instead of querying the package manager for share targets.
	 */
	private List<ResolveInfo> customResolveInfos;
	private GridView gridView = null;
	/**
	 * Shown ahead of all share targets in insertion order; addCustomView() tags each one "custom".
	 */
	private List<View> customViews = new ArrayList<View>();
	private OnShareActionClickListener clickListener = null;
	/**
	 * Package-name substrings; matching targets are moved to the front in the order the filters
	 * are given.
	 */
	private String[] packageFilters;
	
	/**
	 * getItem and getItemId return placeholders, so onItemClick maps positions itself rather than
	 * reading items.
	 */
	private ListAdapter adapter = new BaseAdapter() {
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			// resolveInfos is only assigned in create(), so the adapter must not be queried
			// before that call.
			return resolveInfos.size() + customViews.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < customViews.size()) {
				return customViews.get(position);
			}
			
			// A recycled view tagged "custom" is one of the caller's views, not an inflated item,
			// so it must not be reused for a share target; a fresh item layout is inflated
			// instead.
			if (convertView == null || (convertView.getTag() != null && convertView.getTag().equals("custom"))) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.share_action_chooser_item, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.share_action_icon);
			TextView textView = (TextView) convertView.findViewById(R.id.share_action_label);
			
			PackageManager pm = context.getPackageManager();
			// Skips past the custom views; with 2 custom views, position 5 reads resolveInfos
			// index 3.
			position -= customViews.size();
			ResolveInfo ri = resolveInfos.get(position);
			
			imageView.setImageDrawable(ri.loadIcon(pm));
			textView.setText(ri.loadLabel(pm));
			return convertView;
		}
	};

	/**
	 * onShareTargetClick receives the chosen activity's package and class name;
	 * onCustomActionClick receives the custom view's index in the order it was added.
	 */
	public interface OnShareActionClickListener {
		void onShareTargetClick(String packageName, String name);
		void onCustomActionClick(int index);
	}

	/**
	 * Keeps the entries, in their original order, whose package name contains the filter as a
	 * substring, so "com.example" also matches "com.example.app".
	 */
	private static List<ResolveInfo> filterByPackage(List<ResolveInfo> resolveInfos, String packageNameFilter) {
		List<ResolveInfo> filteredResolveInfos = new LinkedList<>();

		for (ResolveInfo ri : resolveInfos) {
			if (ri.activityInfo.packageName.contains(packageNameFilter)) {
				filteredResolveInfos.add(ri);
			}
		}

		return filteredResolveInfos;
	}

	private List<ResolveInfo> buildResolveList() {
		// The custom list is copied because removeAll below mutates whichever list it is given.
		List<ResolveInfo> resolveInfos = customResolveInfos != null && !customResolveInfos.isEmpty() ?
				new ArrayList<>(customResolveInfos) :
				context.getPackageManager().queryIntentActivities(intent, 0);
		
		List<ResolveInfo> filteredResolveInfos = new ArrayList<>(resolveInfos.size());

		if (packageFilters != null) {
			// Each filter pulls its matches out of the remaining list, so an entry matching
			// several filters appears once, under the first. With filters {"a","b"} over [b1, x,
			// a1], the result is [a1, b1, x].
			for (String packageNameFilter : packageFilters) {

				List<ResolveInfo> filtered = filterByPackage(resolveInfos, packageNameFilter);
				filteredResolveInfos.addAll(filtered);
				resolveInfos.removeAll(filtered);
			}
		}

		filteredResolveInfos.addAll(resolveInfos);

		return filteredResolveInfos;
	}
	
	public ShareActionChooserGrid(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;		
	}
	
	public void addCustomView(View v) {
		v.setTag("custom");
		customViews.add(v);
	}
	
	/**
	 * Runs only once; a non-null gridView is the already-created flag.
	 */
	public View create() {
		if (gridView != null) {
			throw new IllegalStateException("create() already called");
		}
		resolveInfos = buildResolveList();
		gridView = new GridView(context);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setHorizontalScrollBarEnabled(false);
		
		gridView.setAdapter(adapter);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setHorizontalScrollBarEnabled(false);
				
		gridView.setOnItemClickListener(this);
		
		float columnWidth = UnitsHelper.dpToPx(context, 100);
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Columns are screen width divided by 100 dp, truncated. A 1080 px display at 3x density
		// gives 1080 / 300 = 3 columns.
		int numColumns = (int) (display.getWidth() / columnWidth);
		gridView.setNumColumns(numColumns);
		
		return gridView;
	}
	
	public void setOnShareActionClickListener(OnShareActionClickListener l) {
		this.clickListener = l;
	}

	public void setPackageFilters(String... filters) {
		packageFilters = filters;
	}

	public void setCustomResolveInfos(List<ResolveInfo> resolveInfos) {
		customResolveInfos = resolveInfos;
	}

	/**
	 * Uses the same split as getView: custom views are reported by their own index, and the rest
	 * are offset into resolveInfos. Without a listener the tap is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos,
			long id) {
		
		if (pos < customViews.size()) {
			if (clickListener != null) {
				clickListener.onCustomActionClick(pos);
			}
		} else {
			pos -= customViews.size();
			ResolveInfo info = resolveInfos.get(pos);
			if (clickListener != null) {
				clickListener.onShareTargetClick(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
	}

}
