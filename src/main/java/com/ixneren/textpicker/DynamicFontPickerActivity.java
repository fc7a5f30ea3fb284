/*
 * Lets the user browse downloadable font families, narrow them by language subset and by a name
 * search, and download the chosen family before returning its name to the caller. onCreate builds
 * the full list minus the families FontCatalog already knows. The spinner listener and the text
 * watcher both rebuild filteredFamilies through applyFilter and then tell the adapter to redraw.
 * Tapping a sample resets the shared modifier list, typeface map and index, then starts a chain of
 * font requests in which each retrieved typeface triggers the request for the next style variant.
 * When every variant has arrived the family is registered and recorded in the preferences, and the
 * activity finishes with RESULT_OK and the name in the "esfn" extra; a failed request finishes
 * with RESULT_CANCELED.
 */
package com.ixneren.textpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.provider.FontsContractCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.common.android.textrendering.DynamicFontDownloader;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.text_picker_lib.R;
import com.ixneren.textpicker.DynamicFontFamily.Subset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicFontPickerActivity extends AppCompatActivity implements TextWatcher, TextView.OnEditorActionListener {

		private static final String tag = DynamicFontPickerActivity.class.getSimpleName();
		
		private ImageViewDownloader imageDownloader;
		private RecyclerView recyclerView;
		
		private TextPickerPrefs prefs;		
		private FontListAdapter adapter;
		
		private EditText searchEdit;
		private View clearButton;
		private Spinner subsetSpinner;
		
		private View progressView;
		/**
		 * Families offered for download, fixed once onCreate has pruned them; applyFilter only
		 * reads this list.
		 */
		private List<DynamicFontFamily> allFamilies;
		/**
		 * What the adapter shows; applyFilter replaces it with a new list, so every caller must
		 * notify the adapter afterwards.
		 */
		private List<DynamicFontFamily> filteredFamilies;
		/**
		 * Scales and shifts the sample bitmaps; built in onCreate and applied to each row's image
		 * view when the row is created and again when its image finishes loading.
		 */
		private Matrix matrix;
		/**
		 * Null means all languages; otherwise the spinner row is this constant's ordinal plus one.
		 */
		private Subset selectedSubset;
		/**
		 * The callback of the most recent tap; callbacks from earlier taps compare themselves
		 * against it and drop their results.
		 */
		private DynamicFontPickerCallBack callback;
		/**
		 * Style variants to fetch for the family being downloaded, in request order; modifierIndex
		 * points at the variant the next retrieved typeface belongs to, and typefaces collects the
		 * results keyed by variant.
		 */
		private List<FontModifier> modifiers;
		private Map<FontModifier, Typeface> typefaces;
		private int modifierIndex;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String filter = searchEdit.getText().toString().trim();
			// Uses the trimmed text, so a query of only spaces also hides the clear button and
			// counts as no filter.
			clearButton.setVisibility(filter.length()==0 ? View.INVISIBLE: View.VISIBLE);
			applyFilter();	
			adapter.notifyDataSetChanged();
		}
		
		
		/**
		 * In onCreate this runs before the text watcher is attached, so the explicit visibility
		 * call is what hides the button at first; later calls also fire afterTextChanged, which
		 * refilters the list.
		 */
		private void clearSearch() {
			searchEdit.setText("");
			clearButton.setVisibility(View.INVISIBLE);
		}	
		
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Closes the picker on any configuration change the activity handles itself, instead
			// of rebuilding its views; no result is set here.
			finish();
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
						
			prefs = TextPickerPrefs.getInstance(this);
			
			// Example: on a screen where 48 dp is 96 px, scale is 96 / 96 * 0.7 = 0.7, and samples
			// are moved down by 96 * 0.15 = 14.4 px.
			final float sampleSize = UnitsHelper.dpToPx(this, 48.0F);
			float scale = sampleSize / 96;
			scale *= 0.7f;
			
			matrix = new Matrix();
			matrix.postScale(scale, scale, 0,0);
			matrix.postTranslate(0, sampleSize * 0.15f);
			
			imageDownloader = new ImageViewDownloader(this, "fontpicker_samples", 50);
			
			setContentView(R.layout.activity_dynamic_font_picker);
			
			progressView = findViewById(R.id.progress);
			recyclerView = findViewById(R.id.font_list);
			
			LinearLayoutManager llm = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(llm);
			
			DividerItemDecoration did = new DividerItemDecoration(this, llm.getOrientation());
			recyclerView.addItemDecoration(did);		
			
			FontCatalog catalog = FontCatalog.getInstance();
			// Copies the catalog list so families already registered in FontCatalog can be removed
			// through the iterator and are not offered again.
			allFamilies = new ArrayList<DynamicFontFamily>(DynamicFontCatalog.getInstance(this).getAllDynamicFonts());
			Iterator<DynamicFontFamily> ite = allFamilies.iterator();
			while (ite.hasNext()) {
				DynamicFontFamily dynamicFont = ite.next();
				if (catalog.getFontNames().contains(dynamicFont.getFamilyName())) {
					ite.remove();
				}
			}
			
			// Starts as a read-only view of the whole list; applyFilter later replaces it with a
			// filtered copy.
			filteredFamilies = Collections.unmodifiableList(allFamilies);		
			adapter = new FontListAdapter();
			recyclerView.setAdapter(adapter);
			
			subsetSpinner = findViewById(R.id.subset_spinner);
			
			// Row 0 is "all languages" and each later row follows the display resource ids; the
			// listener maps a row back with Subset.values()[position - 1], so those ids must come
			// in enum ordinal order.
			ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item);
			spinnerAdapter.add(getResources().getString(R.string.all_languages));
			for (int i : DynamicFontFamily.Subset.getAllDisplayResIds()) {
				spinnerAdapter.add(getResources().getString(i));
			}
			
			String initialSubset = prefs.getLastSelection();
			if (initialSubset!=null) {
				// Enum valueOf throws IllegalArgumentException if the saved name matches no Subset
				// constant.
				selectedSubset = DynamicFontFamily.Subset.valueOf(initialSubset);
			}
			
			int selectedIndex = 0;
			if (selectedSubset!=null) {
				// Example: a saved subset with ordinal 2 selects spinner row 3.
				selectedIndex = selectedSubset.ordinal()+1;
			}
			
			subsetSpinner.setAdapter(spinnerAdapter);
			subsetSpinner.setSelection(selectedIndex);
			subsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					
					DynamicFontFamily.Subset newSubset = null;
					// Row 0 clears the subset filter; row n selects Subset.values()[n - 1].
					if (position>0 ) {
						newSubset = Subset.values()[position-1];
						AnalyticsFactory.getAnalytics().trackUserEventWithParams("fontsFilteredByLanguage", newSubset.getStableId());
					}
					
					selectedSubset = newSubset;
					// Saves the choice, storing null for all languages, so the next launch
					// restores the same spinner row.
					prefs.setLastSelection(selectedSubset!=null ? selectedSubset.name() : null);
					prefs.saveAsync(DynamicFontPickerActivity.this);

					if (selectedSubset!=null) {
						AnalyticsFactory.getAnalytics().trackUserEventWithParams("fontsFilteredByLanguage", selectedSubset.name());
					}
					applyFilter();
					adapter.notifyDataSetChanged();					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}});
			
			clearButton = findViewById(R.id.clear_search);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			clearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					clearSearch();
		
				}});
			
			searchEdit = findViewById(R.id.search_text);
			
			clearSearch();
			searchEdit.setOnEditorActionListener(this);
			searchEdit.addTextChangedListener(this);
			
		}		
		
		/**
		 * Rebuilds filteredFamilies from allFamilies in their original order, keeping a family
		 * only if it lists the selected subset (when one is chosen) and matches the trimmed query
		 * (when it is non-empty). It does not notify the adapter; callers do that.
		 */
		private void applyFilter() {
			String filter = searchEdit.getText().toString().trim();
			filteredFamilies = new ArrayList<DynamicFontFamily>(allFamilies.size());

			for (DynamicFontFamily dynamicFont : allFamilies) {
				if (selectedSubset!=null) {
					if (!Arrays.asList(dynamicFont.getSubsets()).contains(selectedSubset)) {
						continue;
					}
				}

				if (filter.length() == 0 || matchesSearch(dynamicFont, filter)) {
					filteredFamilies.add(dynamicFont);
				}
			}	
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Search, Done or a hardware Enter key-down only closes the keyboard, since filtering
			// already happens on each text change; returning true consumes the action.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
		            event!=null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				hideKeyboard(this);
				return true;
			}
			return false;
		}
		
		private void showProgress() {
			// Goes through runOnUiThread so the visibility change runs on the main thread
			// whichever thread calls it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(View.VISIBLE);
				}
			});	
		}
		
		private void hideProgress() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			});	
		}	
		
		/**
		 * The launching screen reads the chosen family name from the "esfn" extra.
		 */
		private void finishWithResult(String familyName) {
			Intent result = new Intent();
			result.putExtra("esfn", familyName);
			setResult(Activity.RESULT_OK, result);
			finish();			
		}
		
		/**
		 * Receives the results for one family's download. The same instance is passed to every
		 * request for that family's style variants, so each call advances the shared
		 * modifierIndex.
		 */
		class DynamicFontPickerCallBack extends FontsContractCompat.FontRequestCallback {
			
			private DynamicFontFamily family;

			private DynamicFontPickerCallBack(DynamicFontFamily family) {
				super();
				
				this.family = family;
			}
			
			@Override
			public void onTypefaceRequestFailed(int reason) {
				// Only the current chain may act. A failure in it closes the whole picker, and no
				// partial family is registered.
				if (this != callback) {
					return;
				}
		    	AndroidUtil.showToast(DynamicFontPickerActivity.this, R.string.font_download_failed);
		    	hideProgress();
		    	setResult(Activity.RESULT_CANCELED);
		    	finish();
			}
			
			@Override
			public void onTypefaceRetrieved(Typeface typeface) {
				// A chain replaced by a later tap no longer owns the shared download state.
				if (this != callback) {
					return;
				}
				
		    	final String dynamicFontFamilyName = family.getFamilyName();
		    	
					// Guards against a callback arriving after every variant has already been
					// stored.
					if (modifierIndex>=modifiers.size()) {
						Log.assertFailed("unexpected index "+modifierIndex+" "+modifiers.size());
						return;
					}
				
					// Stores the typeface under the variant that was requested for it, then moves
					// on to the next variant.
					typefaces.put(modifiers.get(modifierIndex), typeface);
				modifierIndex++;
					// Request the next style variant until all modifiers are loaded
					if (modifierIndex < modifiers.size()) {
					FontModifier nextModifier = modifiers.get(modifierIndex);
						boolean italic = false;
						int weight;

					// getModifiersFor always puts REGULAR first and the index is at least 1 here,
					// so only the three styled variants are expected; the default branch asserts
					// and falls back to weight 400.
					switch (nextModifier) {
						case BOLD:
							weight = family.getMatchingWeight(true, false);
							break;
						case ITALIC:
							weight = family.getMatchingWeight(false, true);
							italic = true;
							break;
						case BOLD_ITALIC:
							weight = family.getMatchingWeight(true, true);
							italic = true;
							break;

						default:
							Log.assertFailed(nextModifier + " unexpected now!");
							weight = 400;
							break;
						}

						// Reuses the same callback so the next result continues this chain.
						DynamicFontDownloader.getInstance().requestFont(DynamicFontPickerActivity.this, dynamicFontFamilyName, weight, italic, callback);
					} else {
						FontCatalog catalog = FontCatalog.getInstance();
						// Every variant is loaded, so the family is registered with its complete
						// typeface map in one call.
						catalog.registerFont(dynamicFontFamilyName, typefaces);

						// Marks the family as installed and saves without blocking, then hides the
						// progress view and returns the name.
						prefs.addInstalledFontFamily(dynamicFontFamilyName);
						prefs.saveAsync(DynamicFontPickerActivity.this);
						hideProgress();
						finishWithResult(dynamicFontFamilyName);
					}
			}
		}

		/**
		 * Returns REGULAR, then BOLD, ITALIC and BOLD_ITALIC for each variant the family meets, in
		 * that order. The download chain requests variants in this order, and the tap handler's
		 * first request is the plain weight for index 0. Example: a family meeting only the bold
		 * criteria yields [REGULAR, BOLD], so two requests are made.
		 */
		static List<FontModifier> getModifiersFor(DynamicFontFamily family) {
			List<FontModifier> modifiers = new ArrayList<>();
			modifiers.add(FontModifier.REGULAR);

			if (family.meetsVariantCriteria(true, false)) {
				modifiers.add(FontModifier.BOLD);
			}

			if (family.meetsVariantCriteria(false, true)) {
				modifiers.add(FontModifier.ITALIC);
			}

			if (family.meetsVariantCriteria(true, true)) {
				modifiers.add(FontModifier.BOLD_ITALIC);
			}
			return modifiers;
		}
		
		private class RecyclerViewHolderFontLine extends RecyclerView.ViewHolder {
	
			private ImageView image;
			private View progress;			
			
			RecyclerViewHolderFontLine(View itemView) {
				super(itemView);
				
				image = itemView.findViewById(R.id.font_sample);
				image.setImageMatrix(matrix);
				progress = itemView.findViewById(R.id.font_sample_progress);
			}			
		}
		
		private class FontListAdapter extends RecyclerView.Adapter {

			@Override
			public int getItemCount() {
				return filteredFamilies.size();
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final RecyclerViewHolderFontLine line = (RecyclerViewHolderFontLine)holder;
				// The row's spinner stays visible until the sample image either loads or fails.
				line.progress.setVisibility(View.VISIBLE);
				final DynamicFontFamily family = filteredFamilies.get(position);
				final String familyName = family.getFamilyName();
	
				// Samples are found by subset id and by the family name with spaces turned into
				// underscores; with no subset chosen the Latin sample is used. Example: "Foo Bar"
				// with no subset gives LATIN's stable id + "/Foo_Bar.png".
				String imageName = familyName.replace(' ', '_');
				Subset subset = selectedSubset;
				if (selectedSubset==null) {
					subset = Subset.LATIN;  
				}
				final String url =
						FileUtil.joinPaths("https://fonts-cdn.example/sample_fonts/",
								subset.getStableId() + "/" + imageName +".png");
				
				imageDownloader.loadImageWithListener(url, line.image, new ImageViewDownloader.OnCompleteListener() {
					
					@Override
					public void onError(ImageViewDownloader.OnCompleteListener.Type type) {
						Log.logTrace(tag, "Couldn't load ["+url+"] due to "+type);
						
						line.progress.setVisibility(View.GONE);
					}
					
					@Override
					public void onComplete() {
						line.progress.setVisibility(View.GONE);
						// Reapplies the scaling matrix once the downloaded bitmap is in the view.
						line.image.setImageMatrix(matrix);
					}
				});
				
				line.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// The first request is the non-bold, non-italic weight, which matches
						// REGULAR at index 0 of modifiers.
						int weight = family.getMatchingWeight(false, false);
						
						// Resets the shared chain state and replaces callback before requesting,
						// so from now on results from any earlier tap are ignored.
						modifierIndex = 0;
						typefaces = new HashMap<>(4);
						modifiers = getModifiersFor(family);
						AnalyticsFactory.getAnalytics().trackUserEventWithParams("fontDownloadRequested", familyName);
						callback = new DynamicFontPickerCallBack(family);
						DynamicFontDownloader.getInstance().requestFont(DynamicFontPickerActivity.this, familyName, weight, false, callback);
						showProgress();
					}
				});
				
			}
	
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View v = getLayoutInflater().inflate(R.layout.dynamic_font_line, parent, false);
		
				return new RecyclerViewHolderFontLine(v);
			}
			
		}
		
		private void hideKeyboard(Context context) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard using the search field's window token.
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		}
		
		/**
		 * Case-insensitive match at the start of the name or at the start of any later
		 * space-separated word. Example: "sans" matches "Open Sans" through " sans" but not
		 * "Opensans". The caller has already trimmed the query.
		 */
		private boolean matchesSearch(DynamicFontFamily dynamicFont, String searchString) {
			searchString = searchString.toLowerCase();
			return dynamicFont.getFamilyName().toLowerCase().startsWith(searchString) ||
					dynamicFont.getFamilyName().toLowerCase().contains(" "+searchString);
		}
		
		/**
		 * Builds the explicit intent that opens this picker; callers launch it for a result.
		 */
		public static class IntentBuilder {
			private Intent intent;
			
			public IntentBuilder(Context context) {
				intent = new Intent(context, DynamicFontPickerActivity.class);
			}
			
			public Intent build() {
				return intent;
			}
			
		}
}
