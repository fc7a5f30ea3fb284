/*
 * Manages a panel listing the fonts registered in FontCatalog, each drawn in its own typeface,
 * with a radio button marking the current font. show loads and sorts the names, sets the container
 * height, creates the adapter and optionally slides the panel up; hide slides it down and then
 * makes it invisible. Picking a row stores its index and reports the family name to the
 * OnFontSelectedListener, which also supplies the style modifier used to render every row, so the
 * listener must be set before show. The add button launches DynamicFontPickerActivity for a result
 * through the fragment if one was given, else through the activity, and only while a network is
 * available; handling that result is left to the caller.
 */
package com.ixneren.textpicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.text_picker_lib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FontPickerController {

    private static final String TAG = "FontPickerController";
    private static final Interpolator interpolator = new DecelerateInterpolator();

    private Fragment fragment = null;
    private FontCatalog fontCatalog;
    private View container;
    private List<String> fontNames = new ArrayList<String>();
    private int selectedIndex;
    private RecyclerView recyclerView;
    private FontListAdapter adapter;
    private OnFontSelectedListener listener;
    private Activity activity;

    /**
     * Inflating into a non-null root returns the root itself, so the container is then looked up
     * inside it; with a null root the inflated view is the container.
     */
    FontPickerController(Activity activity, ViewGroup root, int requestCode) {
        this.activity = activity;
        fontCatalog = FontCatalog.getInstance();

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.font_picker, root);

        if (root == null) {
            container = view;
        } else {
            container = root.findViewById(R.id.font_picker_container);
        }

        final LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView = view.findViewById(R.id.font_picker_list);
        recyclerView.setLayoutManager(llm);

        DividerItemDecoration did = new DividerItemDecoration(activity, llm.getOrientation());
        recyclerView.addItemDecoration(did);
        View addButton = view.findViewById(R.id.add_fonts);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                boolean isOnline = NetworkUtil.isNetworkAvailable(activity);
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("addFontsClicked", (isOnline ? "while online" : "while offline"));

                if (!isOnline) {
                    Toast.makeText(activity, R.string.no_network, Toast.LENGTH_LONG).show();
                } else {
                    if (fragment!=null) {
                        // Starting through the fragment makes the result arrive in the fragment
                        // rather than in the activity.
                        fragment.startActivityForResult(new DynamicFontPickerActivity.IntentBuilder(activity).build(), requestCode);
                    } else {
                        activity.startActivityForResult(new DynamicFontPickerActivity.IntentBuilder(activity).build(), requestCode);
                    }
                }
            }
        });
    }

    /**
     * Delegates using the fragment's activity, then keeps the fragment so the add button launches
     * the picker through it.
     */
    public FontPickerController(Fragment fragment, ViewGroup root, int requestCode) {
        this(fragment.getActivity(), root, requestCode);
        this.fragment = fragment;
    }

    /**
     * Linear search; an unknown name is logged and falls back to index 0, which after sorting is
     * the default font when the catalog contains it.
     */
    private int indexOfFont(String fontName) {
        for (int i=0; i<fontNames.size(); i++) {
            if (fontNames.get(i).equals(fontName)) {
                return i;
            }
        }

        Log.logTrace(TAG, fontName +" requested but not found!");
        return 0;
    }

    private void loadFonts(String selectedFontName) {
        List<String> fontNames = fontCatalog.getFontNames();

        this.fontNames.clear();
        this.fontNames.addAll(fontNames);

        // The default font always comes first, the rest alphabetically
        Collections.sort(this.fontNames, new Comparator<String>() {

            @Override
            public int compare(String first, String second) {
                if (first.equals(fontCatalog.getDefaultFontName())) {
                    return -1;
                }

                if (second.equals(fontCatalog.getDefaultFontName())) {
                    return 1;
                }

                return first.compareTo(second);
            }});

        // A null name leaves no row checked, because -1 matches no position.
        if (selectedFontName!=null) {
            selectedIndex = indexOfFont(selectedFontName);
        } else {
            selectedIndex = -1;
        }
    }

    /**
     * Rebinding every row moves the radio check to the new position.
     */
    private void selectFont(int position, String familyName) {
        selectedIndex = position;
        listener.onFontSelected(familyName);
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("fontSelected", familyName);
        adapter.notifyDataSetChanged();
    }

    public void hide(final View view) {
        // Does nothing unless the panel is visible; otherwise it slides the container down by its
        // own height over 250 ms.
        if (container.getVisibility()!=View.VISIBLE) {
            return;
        }
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, container.getHeight());
        anim.setDuration(250);
        anim.setInterpolator(interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The container and the passed view are hidden only when the animation ends, so
                // both stay visible while it runs.
                container.setVisibility(View.INVISIBLE);
                view.setVisibility(View.INVISIBLE);
            }
        });

        container.startAnimation(anim);
    }

    public boolean isShowing() {
        return container.getVisibility()==View.VISIBLE;
    }

    public void notifyFontsChanged() {
        // Requires show to have run first, since the adapter is created there.
        adapter.notifyDataSetChanged();
    }

    public void resetFonts(String selectedFontName) {
        // Reloads and re-sorts the names from the catalog, recomputes the selection, and scrolls
        // to it.
        loadFonts(selectedFontName);
        notifyFontsChanged();
        recyclerView.scrollToPosition(selectedIndex);
    }

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    public void show(String selectedFontName, int height, boolean animate) {
        // Loads the names first so selectedIndex is known before scrolling.
        loadFonts(selectedFontName);

        // The cast requires the container to sit inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)container.getLayoutParams();
        params.height = height;

        // Each call sets a fresh adapter over the reloaded names.
        adapter = new FontListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(selectedIndex);
        container.setVisibility(View.VISIBLE);

        if (animate) {
            // Starts the panel height px below its final place and slides it up over 250 ms.
            TranslateAnimation anim = new TranslateAnimation(0, 0, height, 0);
            anim.setInterpolator(interpolator);
            anim.setDuration(250);
            container.startAnimation(anim);
        }
    }

    private class FontListAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return fontNames.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            // The position and name are captured here for the click handlers, so they stay valid
            // only until the list changes and the row is rebound.
            final int position = holder.getAdapterPosition();
            FontLineViewHolder viewHolder = (FontLineViewHolder)holder;

            final String familyName = fontNames.get(position);

            // Each row is drawn in its family's typeface with the listener's current modifier; a
            // name with no loaded typeface trips the assertion.
            Typeface typeface = fontCatalog.getTypeface(familyName, listener.getModifier());

            Log.mustBeTrueWithMessage(typeface!=null, familyName + " should be loaded");

            viewHolder.label.setTypeface(typeface);
            viewHolder.label.setText(familyName);

            boolean isChecked = position==selectedIndex;
            viewHolder.radioButton.setChecked(isChecked);

            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    selectFont(position, familyName);
                }
            });

            viewHolder.label.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    selectFont(position, familyName);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so explicit RecyclerView layout params give full width
            // and wrapped height.
            View v = activity.getLayoutInflater().inflate(R.layout.font_line, null);

            RecyclerView.LayoutParams vlp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(vlp);
            TextView label = v.findViewById(R.id.font_name);
            label.setTextColor(0xffffffff);
            return new FontLineViewHolder(v);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    private class FontLineViewHolder extends RecyclerView.ViewHolder {

        private TextView label;
        private RadioButton radioButton;

        FontLineViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.font_name);
            radioButton = itemView.findViewById(R.id.font_radio);
        }
    }

    /**
     * Implemented by the owner: onFontSelected receives each pick, and getModifier is read on
     * every row bind to choose the style shown.
     */
    public interface OnFontSelectedListener {
        void onFontSelected(String fontFamilyName);
        FontModifier getModifier();
    }
}
