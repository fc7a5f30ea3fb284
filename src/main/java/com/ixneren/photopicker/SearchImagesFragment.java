/*
 * Image search tab: a SearchController on the query field reports submits and clears. Each
 * non-empty submit clears the grid and starts an ImageSearchController search run through the
 * layout's WebView. Results and errors arrive through listener callbacks, are moved onto the UI
 * thread with runOnUiThread, and are ignored once the activity is gone or finishing. The
 * controller lives as long as the view: it is created in onCreateView, then cancelled and dropped
 * in onDestroyView. The last submitted query is stored in PhotoPickerPrefs and fills the field
 * when the view is next created.
 */
package com.ixneren.photopicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.KpiAnalyticsFactory;
import com.ixneren.common.android.SearchController;
import com.ixneren.common.android.net.ImageSearchController;
import com.ixneren.common.android.net.ImageSearchResult;
import com.ixneren.photopicker.lib.R;

public class SearchImagesFragment extends ImagesFragment implements SearchController.OnSearchActionListener, ImageSearchController.OnImageSearchDoneListener {
	private static final String TAG = SearchImagesFragment.class.getSimpleName();
	
	private WebView webView;
	private ImageSearchController imageSearchController = null;
	private PhotoPickerPrefs prefs;
	private SearchController searchController;

	/**
	 * Does nothing when no controller exists, as after onDestroyView.
	 */
	private void cancelSearch() {
		if (imageSearchController != null) {
			imageSearchController.cancelSearch();
		}
	}
	
	private void initImageSearch() {
		// Only the first call for each created view creates the controller.
		if (imageSearchController == null) {
			imageSearchController = new ImageSearchController(webView);
			imageSearchController.setListener(this);
		}
	}
	
	private void showError(String message) {
		if (hasActivity()) {
			AndroidUtil.showMessageDialog(getActivity(), getString(R.string.search_error_title), message);
		}
	}
	
	@Override
	public void onSearchDone(final ImageSearchResult result) {
		if (hasActivity() && !getActivity().isFinishing()) {		
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					if (result.getImages().size() == 0) {
						showError(SearchImagesFragment.this.getString(R.string.search_no_results));
					}else {
						for (ImageSearchResult.ImageData data: result.getImages()) {
							// Each hit keeps its page URL as the full URI and its image URL as the
							// thumbnail the grid loads.
							addImage(new PhotoPickerMediaInfo(PhotoPickerSource.IMAGE_SEARCH, data.getPageUrl(), data.getImageUrl()));
						}
						updateGrid();
					}
				}				
			});
		}
	}
	
	@Override
	public void onSearchSubmitted(SearchController searchController, String query) {		
		// The query is stored before the empty check, so submitting blank text replaces the saved
		// query with an empty string.
		query = query.trim();	
		
		prefs.setQuery(query);
		prefs.saveAsync(getContext());
		
		if (query.length() == 0) return;
		
		searchController.hideKeyboard(getActivity());
		
		showLoading();
		clearImages();
		updateGrid();
		
		cancelSearch();
		KpiAnalyticsFactory.getProvider().logQuery(getContext(), query);
		
		// A false return is reported at once as a failed search.
		if (!imageSearchController.search(query)) {
			hideLoading();
			showError(getString(R.string.search_failed));
		}
	}
	
	@Override
	public void onSearchTextChanged(SearchController searchController, String newText) {}

	/**
	 * Stops any running search, clears the loading state and reopens the keyboard for a new query.
	 */
	@Override
	public void onSearchCleared(SearchController searchController) {
		cancelSearch();		
		hideLoading();		
		searchController.showKeyboard(getActivity());
	}

	@Override
	public void onSearchError() {
		if (hasActivity() && !getActivity().isFinishing()) {	
			getActivity().runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					hideLoading();
					showError(getString(R.string.search_failed));
					
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_images, container, false);
		
		prefs = PhotoPickerPrefs.getInstance(getActivity());
		
		EditText queryEditText = (EditText) view.findViewById(R.id.search_query);
		View clearButton = view.findViewById(R.id.search_clear);
		
		
		String query = prefs.getRecentQuery();
		searchController = new SearchController(queryEditText, clearButton, this, query);
		
		webView = (WebView) view.findViewById(R.id.search_web_view);

		initImageSearch();
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		searchController.hideKeyboard(getActivity());
	}
	
	/**
	 * Dropping both references lets initImageSearch build a fresh controller for the next view's
	 * WebView.
	 */
	@Override
	public void onDestroyView() {
		cancelSearch();
		imageSearchController = null;
		webView = null;
		super.onDestroyView();
	}
	
	/**
	 * Shows images kept in the list from an earlier view.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateGrid();
	}
	
	/**
	 * Opens the keyboard on the query field only while the tab has no images.
	 */
	@Override
	void onTabShown() {
		super.onTabShown();
		
		if (hasActivity() && !hasImages()) {
			searchController.focusEditText();
			searchController.showKeyboard(getActivity());
		}
	}
	
	@Override
	void onTabHidden() {
		super.onTabHidden();
		
		if (hasActivity()) {
			searchController.hideKeyboard(getActivity());
		}
	}	
}
