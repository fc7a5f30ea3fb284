/*
 * Shows the offer wall's offers as a list and sends one analytics "Shown" event per offer plus one
 * for the wall. Tapping a row opens that offer's click URL with a referrer query appended, runs
 * the pending click callback once, and sends click events. While the link opens, a loading dialog
 * is shown. It is dismissed in onPause, and cancelling it ends the activity with RESULT_CANCELED.
 * The offers come from the static IxnerenAds instance, so IxnerenAds.initApp must have run before
 * this activity starts.
 */
package com.ixneren.ads.lib;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.GoogleAnalytics;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.util.List;

public class OfferWallActivity extends ListActivity {
	private AvailableAds availableAds;
	/**
	 * Static because IxnerenAds sets it before the activity exists. It is cleared after one run,
	 * on cancel, and when there are no offers, so a callback never carries over to a later
	 * showing.
	 */
	private static Runnable clickCallback;
	private GoogleAnalytics analytics;
	private String offerWallName;
	/**
	 * The loading dialog from showDialog; null when none is showing.
	 */
	private Dialog dialog;
	
	private void dismissDialog() {
		if (dialog!=null) {
			dialog.dismiss();
			// Clearing the field lets later calls, such as onPause after a cancel, do nothing.
			dialog = null;
		}
	}
	
	private void showDialog() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog = new Dialog(this, R.style.AdsDialog);
		dialog.setContentView(inflater.inflate(R.layout.offer_wall_loading, null));
		// Cancelling, for example with the back key, drops the pending callback so it is never
		// run, then closes the wall.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				clickCallback = null;
				finish();
			}
		});
		dialog.show();
	}
	
	public static void setClickCallback(Runnable callback) {
		clickCallback = callback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_wall);
		
		analytics = GoogleAnalytics.getInstance(this);
		analytics.sendScreen("OfferWallActivity");
		
		availableAds = IxnerenAds.get().getAvailableAds();
		List<String> offersIds = availableAds.getOfferwallOfferIds();
		
		// A null or empty list finishes at once. The callback is cleared here as well, so it
		// cannot fire on a later showing.
		if (offersIds == null || offersIds.isEmpty()) {
			Log.assertFailed("We don't call this avtivity if we have not offers.");
			finish();
			clickCallback = null;
			return;
		}
		
		
		// The adapter items are offer ids; each row looks up its Offer in getView.
		ArrayAdapter<String> listAdapter = new OfferWallListAdapter(this, R.layout.offer_wall_item, offersIds);
		
		for (String id : offersIds) {
			analytics.sendUserEvent("Offer", "Shown", id, null);
		}
		
		setListAdapter(listAdapter);
		
		offerWallName = availableAds.getOfferwallName();
		analytics.sendUserEvent("OfferWall", "Shown", offerWallName, null);
	}
	
	private class OfferWallListAdapter extends ArrayAdapter<String> {

		public OfferWallListAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// A recycled row view is reused, and a new one is inflated only when none is given.
			if (view==null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.offer_wall_item, null);
			}
			
			String offerId = getItem(position);
			Offer offer = availableAds.getOfferById(offerId);
			// A missing offer is reported through the assertion helper before its fields are read
			// below.
			Log.mustBeTrueWithMessage(offer!=null, "could not find offer for offerId: " + offerId + " ads: " + availableAds);			
			
			TextView title = (TextView)view.findViewById(R.id.offer_title);
			TextView description = (TextView)view.findViewById(R.id.offer_description);
			TextView free = (TextView)view.findViewById(R.id.offer_free);
			ImageView image = (ImageView)view.findViewById(R.id.offer_image);
			
			String imagePath = offer.getImageUrl();
			// The image is decoded as a local file path. A failed decode is logged and the
			// ImageView is cleared.
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
			if (bitmap!=null) {
				image.setImageBitmap(bitmap);
			} else {
				image.setImageDrawable(null);
				HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Couldn't load image from [" + imagePath + "] for offerId: " + offerId));
			}
			
			title.setText(offer.getTitle());
			description.setText(offer.getDescription());
			// INVISIBLE rather than GONE keeps the label's space, so rows line up whether or not
			// the offer is free.
			free.setVisibility(offer.isFree()?View.VISIBLE:View.INVISIBLE);
			((ListView)parent).setCacheColorHint(0x585858);
			
			return view;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		showDialog();
		
		// The position indexes the same id list the adapter was built from, so row 2 maps to the
		// third offer id.
		String offerId = availableAds.getOfferwallOfferIds().get(position);
		Offer selectedOffer = availableAds.getOfferById(offerId);
		
		// The query carries the offer-wall source, this app's package name and the clicked
		// position. It is appended directly to the offer's click URL.
		String referrerQuery = AdsService.buildReferrerQuery(CommonAnalyticsConstants.ReferrerSource.OFFER_WALL, AndroidUtil.getPackageName(this), position);
		String offerClickUrl = selectedOffer.getClickUrl() + referrerQuery;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offerClickUrl));
		startActivity(intent);
		
		if (OfferWallActivity.clickCallback!=null) {
			OfferWallActivity.clickCallback.run();
			// Cleared after one run, so a second tap does not call it again.
			OfferWallActivity.clickCallback = null;
		}
		
		analytics.sendUserEvent("Offer", "Clicked", selectedOffer.getId(), null);
		// Position is zero-based, so a tap on the first row is sent as "Position_0".
		analytics.sendUserEvent("Offer", "ClickedPosition", "Position_"+position, null);
		analytics.sendUserEvent("OfferWall", "Clicked", offerWallName, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing, for example when the opened link takes the foreground, closes the loading
		// dialog so it is not still showing when the user returns.
		dismissDialog();
	}
}
