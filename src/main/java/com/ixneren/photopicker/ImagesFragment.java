/*
 * Base fragment for one picker tab: it keeps a list of media items and serves them to a
 * SectionedImageGridView, acting as both the grid's view adapter and its click listener.
 * Subclasses fill the list through addImage, addImages and clearImages, then call updateGrid to
 * hand the list to the grid. The list belongs to the fragment, so it outlives the fragment's view.
 * onViewCreated must run before updateGrid or any adapter callback, because it sets up the grid,
 * the padding and the header placeholder. The host activity is cast to PhotoPickerActivity to
 * reach the selection list, the image downloader, the zoom helper and the configuration.
 */
package com.ixneren.photopicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.SectionedImageGridView;
import com.ixneren.common.android.SessionRecorderFactory;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.photopicker.lib.R;

import java.util.ArrayList;
import java.util.List;

public class ImagesFragment extends Fragment implements SectionedImageGridView.OnImageClickListener, SectionedImageGridView.ViewAdapter {
	
	private static final String TAG = ImagesFragment.class.getSimpleName();
	/**
	 * Backing list for the grid, shared with subclasses. The Instagram loader appends to it from a
	 * worker thread before calling updateGrid.
	 */
	private List<PhotoPickerMediaInfo> images = new ArrayList<>();
	private SectionedImageGridView gridView;
	private View placeholderView;
	/**
	 * Grid padding in pixels, read in onViewCreated and applied to the grid's parent when a cell
	 * is first inflated.
	 */
	private int padding;

	/**
	 * Does nothing before the view exists or when the layout has no progress_bar.
	 */
	private void showProgress(boolean show) {
		if (getView() == null) {
			return;
		}
		
		ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
		if (progressBar != null) {
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Hands the current list to the grid; subclasses call it after filling or clearing the list so
	 * the change is shown.
	 */
	void updateGrid() {	
		gridView.setImages(images);
	}
	
	/**
	 * Hook for when this tab becomes visible; empty here and overridden by the search tab.
	 */
	void onTabShown() {
		
	}
	
	/**
	 * Hook for when this tab is hidden; empty here and overridden by the search tab.
	 */
	void onTabHidden() {
			
	}
	
	void showLoading() {
		showProgress(true);
	}
	
	void hideLoading() {
		showProgress(false);
	}
	
	/**
	 * Lets the user jump to a section from a single-choice dialog. With one section or none there
	 * is nothing to choose, the same limit getSectionView uses to hide the selector.
	 */
	@Override
	public void onSectionItemClick(SectionedImageGridView.WithSection item) {
		final List<String> sectionNames = gridView.getSectionNames();
		if (sectionNames.size() <= 1) {
			return;
		}
		
		final String[] sectionNamesArray = new String[sectionNames.size()];
		sectionNames.toArray(sectionNamesArray);
		
		// indexOf gives -1 when the tapped name is not listed, and the dialog then opens with no
		// item checked.
		int selectedItem = sectionNames.indexOf(item.getSectionName());		
		
		new AlertDialog.Builder(getActivity())
			.setNegativeButton(android.R.string.cancel, null)
			.setSingleChoiceItems(sectionNamesArray, selectedItem, new DialogInterface.OnClickListener() {
				
				// The name comes from the array taken when the dialog opened; the grid scrolls to
				// it, the choice is logged and the dialog closes.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String sectionName = sectionNamesArray[which];
					gridView.scrollToSection(sectionName);
					AnalyticsFactory.getAnalytics().trackUserEventWithParams("photopicker_sectionSelected", sectionName);
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Only a cell already showing a bitmap can be selected, so a tap on a blank or loading cell
	 * does nothing. The bitmap, item and view go to the activity, then the grid redraws so the
	 * selected markers update.
	 */
	@Override
	public void onImageViewClick(SectionedImageGridView.WithSection item, View view) {
		PhotoPickerMediaInfo info = (PhotoPickerMediaInfo) item;
		
		ImageView imageView = (ImageView)view.findViewById(R.id.grid_image);
		if (imageView == null || !(imageView.getDrawable() instanceof BitmapDrawable)) {
			return;
		}		
		
		Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
		
		getPhotoPickerActivity().onImageSelected(bitmap, info, view);
		updateGrid();
	}
	
	/**
	 * Binds one cell, reusing convertView when the grid passes one. It sets rotation, the selected
	 * marker, the zoom button and the video badge, then starts the thumbnail load for the item at
	 * position.
	 */
	@Override
	public View getImageView(final int position, View convertView,	View parent) {
		if (convertView == null) {
			// Padding is set only on fresh inflation, that is, when the grid has no view to reuse.
			parent.setPadding(padding, padding, padding, padding);
			convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_image_item, null);
		}

		final GridImageView imageView = (GridImageView)convertView.findViewById(R.id.grid_image);
		SessionRecorderFactory.getRecorder().trackView(imageView);

		View selectedMarkerView = convertView.findViewById(R.id.selected_marker);
		
		final PhotoPickerMediaInfo info = images.get(position);		
		
		imageView.setRotateAngle(info.getOrientation());
		// The marker follows the activity's current selection, so calling updateGrid after a
		// selection change redraws it.
		selectedMarkerView.setVisibility(getSelectedImages().contains(info) ? View.VISIBLE : View.GONE);		

	    View zoomButton = convertView.findViewById(R.id.zoom_button);
	    // Zoom is offered only for GALLERY, VIDEOS and FACES. Other sources hide the button
	    // explicitly because a recycled cell keeps its last visibility.
	    if (info.getSource() == PhotoPickerSource.GALLERY || info.getSource() == PhotoPickerSource.VIDEOS || info.getSource() == PhotoPickerSource.FACES) {
	    	zoomButton.setVisibility(View.VISIBLE);
	    	zoomButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPhotoPickerActivity().getZoomInHelper().zoomInFrom(info, imageView, position);
				}
			});
	    }else {
	    	zoomButton.setVisibility(View.GONE);
	    }
		
		View videoIndicatorView = convertView.findViewById(R.id.video_indicator);
		videoIndicatorView.setVisibility(info.isVideo() ? View.VISIBLE :  View.GONE);
		
		
		String thumbnailUri = info.getThumbnailUri();
		
		ImageViewDownloader downloader = getImageDownloader();
		// Only device sources are loaded locally; every other source is fetched by URL
		boolean loadByUrl = false;
		// Explicit case labels match before default wherever default sits. So GALLERY, FACES and
		// VIDEOS reach the local branch, while UNKNOWN falls to default.
		switch (info.getSource()) {
		case INSTAGRAM:			
		case FACEBOOK:
		case IMAGE_SEARCH:
		case IXNEREN:
		default:
			loadByUrl = true;
			break;
		case GALLERY:			
		case FACES:
		case VIDEOS:
			loadByUrl =  false;
			break;
		}
		
		if (loadByUrl) {
			if (thumbnailUri != null) {
				downloader.loadImage(thumbnailUri, imageView);
			} else {
				// With no thumbnail the cell is blanked, so a recycled view does not keep another
				// item's image or tag.
				imageView.setImageDrawable(null);
				imageView.setTag(null);
			}
		}else {
			// Device items without a thumbnail path fall back to a frame taken from the video's
			// full URI, or to a lookup by content-resolver id.
			if (thumbnailUri == null) {
				if (info.isVideo()) {
					downloader.loadVideoThumbnail(info.getFullMediaUri(), imageView);
				} else {
					downloader.loadById(info.getContentResolverImageId(), imageView);
				}

			} else {
				downloader.loadFile(thumbnailUri, imageView);
			}
		}
		
		return convertView;
	}

	/**
	 * Returns the one placeholder created in onViewCreated on every call and ignores convertView.
	 */
	@Override
	public View getHeaderView(View convertView) {
		return placeholderView;
	}

	/**
	 * Labels a header with the section name of the item at that grid position. The selector is
	 * shown only with two or more sections.
	 */
	@Override
	public View getSectionView(int position, View convertView) {
		if (convertView == null) {
			convertView = getActivity().getLayoutInflater().inflate(R.layout.section_header, null);
		}
		
		PhotoPickerMediaInfo info = (PhotoPickerMediaInfo)gridView.getItemAt(position);
		TextView textView = (TextView) convertView.findViewById(R.id.section_title);
		textView.setText(info.getSectionName());
		convertView.findViewById(R.id.section_selector).setVisibility(gridView.getNumberOfSections() >= 2 ? View.VISIBLE : View.GONE);
		return convertView;
	}
	
	void addImages(List<PhotoPickerMediaInfo> imagesToAdd) {
		images.addAll(imagesToAdd);
	}
	
	void addImage(PhotoPickerMediaInfo image) {
		images.add(image);		
	}
	
	void clearImages() {
		images.clear();
	}
	
	/**
	 * Subclass overrides call this first, so the grid exists before their own updateGrid call.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		gridView = (SectionedImageGridView) view.findViewById(R.id.image_grid);
		gridView.setViewAdapter(this);
		gridView.setOnImageClickListener(this);
		// getDimension returns a float in pixels; the cast drops any fraction.
		int size = (int) getResources().getDimension(R.dimen.preferred_image_size);
		gridView.setPreferredImageSize(size);
		
		padding = getResources().getDimensionPixelOffset(R.dimen.grid_padding);
		
		placeholderView = new View(getActivity(), null);
	}

	PhotoPickerActivity.Configuration getConfiguration() {
		return getPhotoPickerActivity().getConfiguration();
	}

	/**
	 * Returns the live list, not a copy, so changes made through it reach the grid on the next
	 * updateGrid.
	 */
	protected List<PhotoPickerMediaInfo> getImages() { return images; }
	PhotoPickerActivity getPhotoPickerActivity() {
		return (PhotoPickerActivity) getActivity();
	}
	List<PhotoPickerMediaInfo> getSelectedImages() {
		return getPhotoPickerActivity().getSelectedImages();
	}

	ImageViewDownloader getImageDownloader() {
		return getPhotoPickerActivity().getImageDownloader();
	}

	/**
	 * False once the fragment is detached; the callbacks check it before touching the activity.
	 */
	boolean hasActivity() {
		return getActivity() != null;
	}

	protected boolean hasImages() {
		return !images.isEmpty();
	}
}
