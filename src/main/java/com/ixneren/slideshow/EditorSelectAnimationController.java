/*
 * Drives the editor overlay for choosing a slide's entry transition or title style. open shows the
 * panel with an icon wheel, animates a circle from the tapped button to the wheel, and fits the
 * movie player inside the wheel. Wheel, text, colour and font changes then build preview scripts
 * that the fragment plays. dismiss commits the title, animates the circle back and hides the
 * panel. open sets the mode, slide index, aspect ratio and bitmaps that the later handlers read.
 * dismiss sets mode to null, so wheel callbacks do nothing until the next open.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.moviestyle.title.TitleGenerator;
import com.ixneren.slideshow.moviestyle.title.TitleGeneratorContext;
import com.ixneren.slideshow.moviestyle.title.TitleGenerators;
import com.ixneren.slideshow.moviestyle.transition.CustomTransition;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;
import com.ixneren.textpicker.FontPickerController;

import java.util.List;
import java.util.Random;

/**
 * Also serves as the font picker's listener, so font choices made in the picker reach
 * onFontSelected and getModifier here.
 */
class EditorSelectAnimationController implements FontPickerController.OnFontSelectedListener {
  public enum Mode {
    TRANSITION,
    TITLE,
  }

  /**
   * Root of the overlay. Its visibility, together with isAnimating, decides whether isInteractive
   * lets previews and dismiss run.
   */
  private View optionsPanel;
  private IconWheelView styleWheel;
  private ImageView previewImage;
  private GlMoviePlayerView moviePlayerView;
  private View titleHeaderView;
  private View titleOptionsView;
  private EditText titleEditText;
  private View clearTextButton;
  private ImageView keyboardButton;
  private HorizontalIconListView optionsList;
  /**
   * Holds the font picker. Its VISIBLE state is the flag that toggleOptions, showOptions and
   * closeOptionsIfOpen test to decide whether the sub-panel is open.
   */
  private final ViewGroup optionsContainer;
  private FontPickerController fontPicker;

  /**
   * Used by the 260 ms opening circle animation. The next interpolator is used by the 220 ms
   * closing one.
   */
  private Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
  private EditorFragment fragment;
  private SlideListView slideListView;
  /**
   * True from the start of the closing animation until it ends. It blocks wheel changes, delayed
   * previews and the open-time runnable that was posted but has not yet run.
   */
  private boolean isAnimating = false;

  private Handler handler = new Handler();
  /**
   * Shared by the 800 ms text-edit delay and the 300 ms wheel-drag delay. Each caller removes
   * pending posts first, so rapid input yields one preview after the last change.
   */
  private Runnable previewRunnable = new Runnable() {
    @Override
    public void run() {
      playPreview();
    }
  };
  private int slideIndex;
  private Bitmap slideBitmap;
  /**
   * The outgoing image for transition previews: the previous slide, or a black bitmap of the same
   * size when the first slide is edited.
   */
  private Bitmap previousBitmap;
  private String titleText;
  private int titleColor;
  private String fontName;
  /**
   * Null together with fontName when the title has no font of its own, in which case the selected
   * generator's defaults apply.
   */
  private FontModifier fontModifier;
  private Mode mode;
  private AspectRatio aspectRatio;
  
  /**
   * Toolbar order matters: index 2 must be bold and index 3 italic, because updateStyleToggles and
   * open address those icons by position.
   */
  private static final HorizontalIconListView.IconProvider[] iconProviders =
      new HorizontalIconListView.IconProvider[] {
          new HorizontalIconListView.IconProvider(R.drawable.ic_title_color, R.string.title_color),
          new HorizontalIconListView.IconProvider(R.drawable.ic_title_font, R.string.title_font),
          new HorizontalIconListView.IconProvider(R.drawable.ic_title_bold, R.string.title_bold),
          new HorizontalIconListView.IconProvider(R.drawable.ic_title_italic, R.string.title_italic),
      };
  
  EditorSelectAnimationController(EditorFragment fragment,
      SlideListView slideListView, View rootView, GlMoviePlayerView moviePlayerView, FontPickerController fontPicker) {
    this.fragment = fragment;
    this.slideListView = slideListView;
    this.moviePlayerView = moviePlayerView;
    this.fontPicker = fontPicker;
    optionsPanel = rootView.findViewById(R.id.select_animation_panel);
    // Returns false so the touch still reaches the panel's normal handling after the keyboard is
    // hidden.
    optionsPanel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();
        return false;
      }
    });

    styleWheel = (IconWheelView) optionsPanel.findViewById(R.id.icon_wheel);
    styleWheel.setOnChangeListener(new IconWheelView.OnChangeListener() {
      @Override
      public void onSelectionChanged(int position, boolean isDragEnd, IconWheelView.SelectMethod method) {
        onWheelChange(position, isDragEnd, method);
      }

      @Override
      public void onTouchStarted() {
        hideKeyboard();
      }
      
      @Override
      public void onCloseOptions() {
        hideSubPanel();
      }
    });
    previewImage = (ImageView) optionsPanel.findViewById(R.id.select_animation_circle);
    titleHeaderView = optionsPanel.findViewById(R.id.title_toolbar);
    titleOptionsView = optionsPanel.findViewById(R.id.title_options);

    titleEditText = (EditText) optionsPanel.findViewById(R.id.title_edit_text);
    titleEditText.addTextChangedListener(new TextWatcher() {
      
      // Shows the hide-keyboard button while the user types. hideKeyboard makes it invisible
      // again.
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (keyboardButton != null) {
          keyboardButton.setVisibility(View.VISIBLE);
        }
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      
      // Runs after every edit, including the empty text set by the clear button, so
      // onTitleTextEdited sees each change.
      @Override
      public void afterTextChanged(Editable s) {
        onTitleTextEdited();
      }
    });
    clearTextButton = optionsPanel.findViewById(R.id.title_clear_text);

    clearTextButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // Setting the text fires the watcher, which stores the empty title and schedules a
        // preview.
        titleEditText.setText("");
        clearTextButton.setVisibility(View.INVISIBLE);
      }
    });
    
    keyboardButton = (ImageView) optionsPanel.findViewById(R.id.title_hide_keyboard);
    if (keyboardButton != null) {
      // Mutated so the accent-colour filter tints only this copy and not other users of the same
      // drawable resource.
      BitmapDrawable drawable = (BitmapDrawable) optionsPanel.getResources().getDrawable(R.drawable.ic_keyboard_hide).mutate();

      drawable.setColorFilter(Colors.getAccentColor(optionsPanel.getContext()), PorterDuff.Mode.SRC_IN);
      keyboardButton.setImageDrawable(drawable);
      keyboardButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideKeyboard();
        }
      });
    }
    
    optionsContainer = (ViewGroup) optionsPanel.findViewById(R.id.font_picker_container);

    fontPicker.setOnFontSelectedListener(this);
    
    optionsList = (HorizontalIconListView) rootView.findViewById(R.id.title_toolbar);
    optionsList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.INNER_RECT);
    optionsList.setIcons(iconProviders);
    optionsList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {

      @Override
      public void onIconClick(int iconIndex) {

        // Actions are told apart by icon resource, not by index, so the branches hold even if the
        // provider order changes.
        int action = iconProviders[iconIndex].getResId();
        if (action == R.drawable.ic_title_color) {
          AnalyticsFactory.getAnalytics().trackUserEventWithParams("titleToolbarClick", "color");
          // The colour picker lives in the fragment and reports back through setTitleColor.
          fragment.showSelectAnimationColorPicker();
        } else if (action == R.drawable.ic_title_font) {
          AnalyticsFactory.getAnalytics().trackUserEventWithParams("titleToolbarClick", "font");

          toggleOptions();
        } else {
          // Bold or italic: flip the icon, derive the modifier from the new selection, refresh the
          // picker's samples if it is open, then reapply the current font so the title is
          // committed and re-previewed.
          optionsList.toggleSelectedIndex(iconIndex);
          fontModifier = getSelectedFontModifier();
          if (fontPicker.isShowing()) {
            fontPicker.notifyFontsChanged();
          }
          onFontSelected(getFontNameOrDefault());
        }
      }
    });
  }
  
  /**
   * Enables the bold and italic toggles only when the catalog lists that modifier for the active
   * font, or for the wheel style's default font when none is chosen. An unsupported toggle is also
   * deselected, so getSelectedFontModifier cannot report a style the font lacks.
   */
  private void updateStyleToggles() {
    String fontName = this.fontName != null ? this.fontName : getFontNameOrDefault();
    if (FontCatalog.getInstance().hasModifier(fontName, FontModifier.BOLD)) {
      optionsList.setProviderEnabled(iconProviders[2], true);
    } else {
      optionsList.setProviderEnabled(iconProviders[2], false);
      optionsList.setIconSelectedAt(2, false);
    }
    
    if (FontCatalog.getInstance().hasModifier(fontName, FontModifier.ITALIC)) {
      optionsList.setProviderEnabled(iconProviders[3], true);
    } else {
      optionsList.setProviderEnabled(iconProviders[3], false);
      optionsList.setIconSelectedAt(3, false);
    }
  }
  
  /**
   * Closes the font picker and resets the toolbar icons. It also hides the floating button that
   * showOptions shows.
   */
  private void hideSubPanel() {
    fontPicker.hide(optionsContainer);
    optionsList.setIcons(iconProviders);
    fragment.hideFab();
  }
  
  /**
   * Falls back to the default font of the title generator under the wheel selection, so a title
   * without its own font follows the style.
   */
  private String getFontNameOrDefault() {
    return fontName != null ? fontName : TitleGenerators.getInstance().getByIndex(styleWheel.getSelectedPosition()).getDefaultFontName();
  }
  
  /**
   * Builds the modifier from the toolbar selection. Bold alone gives getFontModifier(true, false),
   * and both toggles give (true, true). An index of -1 means nothing is selected; it must be the
   * only entry, and it yields REGULAR.
   */
  private FontModifier getSelectedFontModifier() {
    boolean isBold = false, isItalic = false;

    List<Integer> iconIndices = optionsList.getSelectedIndices();
    for (int iconIndex : iconIndices)   {
      if (iconIndex == -1) {
        Log.mustBeTrueWithMessage(iconIndices.size()==1, "Can't be non-selected in multiple selection");

        return FontModifier.REGULAR;
      }
      if (iconProviders[iconIndex].getResId() == R.drawable.ic_title_bold) {
        isBold = true;
      } else if (iconProviders[iconIndex].getResId() == R.drawable.ic_title_italic) {
        isItalic = true;
      } else {
        Log.assertFailed(iconIndex + " should not be in selected list");
      }
    }
    return FontModifier.getFontModifier(isBold, isItalic);
  }

  /**
   * Keeps the first digit and masks the rest with 'x', giving an order-of-magnitude label: 7
   * becomes "7", 23 becomes "2x" and 347 becomes "3xx". The mask is long enough for any int's
   * digit count.
   */
  private static String formatCountLabel(int count) {
    String str = String.valueOf(count);
    int len = str.length();
    return str.charAt(0) + "xxxxxxxxxxxxxxxxxxxx".substring(0, len - 1);
  }

  /**
   * Produces the text drawn in the title preview. An empty title shows the edit field's hint
   * instead.
   */
  private String getPreviewText() {
    String previewText = titleText.trim();

    // limit each line, and stop adding lines once the preview passes 32 characters
    if (previewText.length() == 0) {
      previewText = titleEditText.getHint().toString();
    } else {
      String[] lines = previewText.split("\\n");
      previewText = "";
      // Each line is trimmed and cut to 32 characters, and lines are joined until the total passes
      // 32. For example, a 40-character first line is cut to 32, which does not pass 32, so the
      // next line is still appended with its newline before the loop stops.
      for (String line : lines) {
        line = line.trim();
        if (line.length() > 32) {
          line = line.substring(0, 32);
        }
        if (previewText.length() > 0) {
          previewText = previewText + '\n';
        }
        previewText = previewText + line;
        if (previewText.length() > 32) {
          break;
        }
      }
    }

    return previewText;
  }

  /**
   * Compares trimmed text with the stored title, so edits that only add surrounding whitespace
   * neither reset the preview nor change the clear button.
   */
  private void onTitleTextEdited() {
    String text = titleEditText.getText().toString().trim();
    boolean setTitle = !text.equals(titleText);

    if (setTitle) {
      titleText = text;
      clearTextButton.setVisibility(text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
      handler.removeCallbacks(previewRunnable);
      // Waits 800 ms so the preview restarts once typing pauses rather than on every keystroke.
      handler.postDelayed(previewRunnable, 800);
    }
  }

  /**
   * Reveals the wheel and removes the circle used by the opening animation. In title mode it also
   * places the options above the bottom edge.
   */
  private void updateTitleLayout() {
    styleWheel.setVisibility(View.VISIBLE);
    previewImage.setVisibility(View.GONE);
    if (mode == Mode.TITLE) {
      if (titleHeaderView != null) {
        titleHeaderView.setVisibility(View.VISIBLE);
      }

      titleOptionsView.setVisibility(View.VISIBLE);
      if (titleHeaderView != null) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleOptionsView.getLayoutParams();
        // Bottom of the wheel's outer circle: the wheel's centre line plus the outer radius.
        int wheelBottom = styleWheel.getTop() + styleWheel.getHeight() / 2 + styleWheel.getOuterCircleRadius();
        // Space left under the wheel after the edit field and an 8 dp gap, never below 4 dp. For
        // example, a panel 1000 px high, a wheel from 100 px with height 600 and outer radius 280
        // (bottom 680), and a 120 px field at density 2 give 1000 - 680 - 120 - 16 = 184.
        int margin = optionsPanel.getHeight() - wheelBottom -
            titleEditText.getHeight() - (int) UnitsHelper.dpToPx(optionsPanel.getContext(), 8);
        lp.bottomMargin = Math.max((int) UnitsHelper.dpToPx(optionsPanel.getContext(), 4), margin);
      }
    }
  }

  /**
   * Ignores input while closing or before open has set a mode. A finished drag in transition mode
   * is saved immediately through the fragment; in title mode, when the title has no font of its
   * own, it refreshes the bold and italic toggles for the new style's default font.
   */
  private void onWheelChange(int position, boolean isDragEnd, IconWheelView.SelectMethod method) {
    if (isAnimating || mode == null) {
      return;
    }
    
    boolean isDrag = method == IconWheelView.SelectMethod.DRAG;
    
    if (isDragEnd) {
      switch (mode) {
      case TRANSITION:
        fragment.setSlideTransition(slideIndex, position);
        break;
      case TITLE:
        if (fontName == null) {
          updateStyleToggles();
        }
        break;
      }
    }
    // Drags clear the running script and preview 300 ms after the last change; other selection
    // methods preview at once.
    if (isDrag) {
      fragment.clearMoviePlayerScript();
      handler.removeCallbacks(previewRunnable);
      handler.postDelayed(previewRunnable, 300);
    } else {
      playPreview();
    }
  }
  
  /**
   * Shows the font picker in the space below the movie player. It returns early if the picker is
   * already visible, so repeated calls do not stack.
   */
  private void showOptions(boolean animate) {
    if (optionsContainer.getVisibility() == View.VISIBLE) {
      return;
    }
    
    int[] p = new int[2];
    optionsContainer.getLocationInWindow(p);
    int[] mp = new int[2];
    moviePlayerView.getLocationInWindow(mp);
    
    // Distance from the container's top to the player's bottom. Subtracting it and a 4 dp margin
    // from the container height leaves the picker's height. For example, a container at y=200 that
    // is 1200 px high, a player at y=500 that is 300 px high, and 4 dp = 8 px give 1200 - 600 - 8
    // = 592.
    int availableHeight = mp[1] - p[1] + moviePlayerView.getHeight();
    int margin = (int) UnitsHelper.dpToPx(fragment.getMainActivity(), 4);
    availableHeight = optionsContainer.getHeight() - availableHeight - margin;
    optionsContainer.setVisibility(View.VISIBLE);
    
    fontPicker.show(getFontNameOrDefault(), availableHeight, animate);
    fragment.showFab();
  }

  private void showKeyboard() {
    InputMethodManager imm = 
        (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(titleEditText, InputMethodManager.SHOW_FORCED);
  }

  /**
   * Builds a preview that plays the chosen transition twice, from the previous slide into this
   * one. It needs both bitmaps, which open sets only in transition mode.
   */
  private void renderTransitionPreview() {
    if (previousBitmap == null || slideBitmap == null) {
      return;
    }
    
    CustomTransition transition = CustomTransitions.getInstance()
        .getAt(styleWheel.getSelectedPosition());

    int mainDuration = 3000;
    
    // Overlap length the transition reports for a 3000 ms slide. The outgoing image stays 400 ms
    // beyond it, since the incoming slide starts 400 ms later.
    int transitionDuration = transition.getOverlapDuration(mainDuration);

    GlAnimatedMovieScript script = new GlAnimatedMovieScript(aspectRatio.getRatio());
    script.removeAudioEffects();

    int color = fragment.getThemeColor();
    int t = 0;
    // Two passes, one starting at t = 0 and one at t = 3400, each laid out the same way.
    for (int i = 0; i < 2; i++) {

      // add previous slide
      GlScriptObject previousObject = script.addMemoryBitmap(previousBitmap, t, transitionDuration + 400);
      previousObject.setScaleX(1f);
      previousObject.setAlphaRange(0f, 1f);
      // The outgoing slide fades in over its first 200 ms.
      previousObject.addAlphaKeyframe(t + 200, 1f);

      // add next slide
      GlScriptObject nextObject = script.addMemoryBitmap(slideBitmap, t + 400, mainDuration);
      nextObject.setScaleX(1f);

      // add transition animation
      transition.applyTransition(optionsPanel.getContext(), script, previousObject, nextObject, mainDuration, color, new Random());

      // Advances by 3400 ms so the second pass starts after the first slide's 400 ms offset plus
      // its 3000 ms duration.
      t += mainDuration + 400;
    }

    fragment.playScript(script);
  }

  @SuppressWarnings("incomplete-switch")
  private void playPreview() {
    if (!isInteractive()) {
      return;
    }
    switch (mode) {
    case TITLE:
      renderTitlePreview();
      break;
      
    case TRANSITION:
      renderTransitionPreview();
      break;
    }
  }

  /**
   * Builds ten 4500 ms loops of the slide with the current title, 45 s in all, so the preview
   * keeps running while the user edits.
   */
  private void renderTitlePreview() {
    if (slideBitmap == null) {
      return;
    }

    TitleGenerators titleGenerators = TitleGenerators.getInstance();
    TitleGenerator generator = titleGenerators.getByIndex(styleWheel.getSelectedPosition());

    GlAnimatedMovieScript script = new GlAnimatedMovieScript(aspectRatio.getRatio());
    script.removeAudioEffects();
    int t = 0;
    for (int i = 0; i < 10; i++) {
      GlScriptObject object = script.addMemoryBitmap(slideBitmap, t, 4500);

      object.setScaleX(1f);

      // The slide fades in over 500 ms. The title then animates for 3400 ms starting at t + 500,
      // leaving 600 ms of each loop before the next repeat.
      object.setAlphaRange(0f, 1f);
      object.addAlphaKeyframe(t + 500, 1f);

      // Rebuilt on each pass from the current title text, colour and font, so every loop shows the
      // same title.
      String previewText = getPreviewText();

      SlideTitle currentTitle = new SlideTitle(previewText, generator.getName());
      currentTitle.setColor(titleColor);
      currentTitle.setFont(fontName, fontModifier);
      
      TitleGeneratorContext context =
          new TitleGeneratorContext(currentTitle, fragment.getThemeColor(), new Random());

      generator.animate(optionsPanel.getContext(), script, t + 500, 3400, context);

      t += 4500;
    }

    fragment.playScript(script);
  }

  private void toggleOptions() {
    if (optionsContainer.getVisibility() == View.VISIBLE) {
      hideSubPanel();
    } else {
      showOptions(true);
    }
  }

  /**
   * Writes the title to the fragment. Whitespace-only text stores null. Otherwise the chosen style
   * also becomes the current generator, which open falls back to for slides that have no title.
   */
  private void commitTitle() {
    SlideTitle currentTitle = null;

    if (titleText.trim().length() > 0) {
      TitleGenerators titleGenerators = TitleGenerators.getInstance();
      TitleGenerator generator = titleGenerators.getByIndex(styleWheel.getSelectedPosition());
      String styleId = generator.getName();
      currentTitle = new SlideTitle(titleText, styleId);
      currentTitle.setColor(titleColor);
      currentTitle.setFont(fontName, fontModifier);
      titleGenerators.setCurrentGenerator(generator);
    }

    fragment.setSlideTitle(slideIndex, currentTitle);
  }

  /**
   * Gives the preview circle the wheel's empty-circle bitmap at its natural size, so the animation
   * scale can be computed from the bitmap width.
   */
  private void updateCircleBitmap() {
    Bitmap emptyCircleBitmap = styleWheel.getEmptyCircleBitmap();

    previewImage.setImageBitmap(emptyCircleBitmap);
    previewImage.getLayoutParams().width = emptyCircleBitmap.getWidth();
    previewImage.getLayoutParams().height = emptyCircleBitmap.getHeight();
  }

  /**
   * Closes the panel. The main activity is told before the interactive check, so it hears about
   * the close even when nothing else runs. The title is committed first; then the circle shrinks
   * back toward the slide's button.
   */
  void dismiss() {
    fragment.getMainActivity().onSelectAnimationClosing();
    if (!isInteractive()) {
      return;
    }
    
    fragment.stopPlayback();

    if (mode == Mode.TITLE) {
      commitTitle();
      moviePlayerView.setOnClickListener(null);
    }

    hideKeyboard();

    Point2F position = null;
    float radius = 0;
    // Both the title and the transition path set position and radius. The translation below reads
    // position, so this switch must cover whichever mode is active.
    switch (mode) {
    case TRANSITION:
      position = slideListView.getCustomAnimationButtonPosition(slideIndex);
      radius = slideListView.getCustomAnimationButtonRadius();
      break;

    case TITLE:
      titleOptionsView.setVisibility(View.GONE);
      position = slideListView.getTitleButtonPosition(slideIndex);
      radius = slideListView.getTitleButtonRadius();
      break;
    }

    switch (mode) {
      case TRANSITION:
        if (styleWheel.hasSelectionChanged()) {
          AnalyticsFactory.getAnalytics().trackUserEventWithParams("customTransitionSelect",
              CustomTransitions.getInstance().getAt(styleWheel.getSelectedPosition()).getName());
        }
        break;
      case TITLE:
        if (styleWheel.hasSelectionChanged()) {
          AnalyticsFactory.getAnalytics().trackUserEventWithParams("titleStyleChange",
              TitleGenerators.getInstance().getByIndex(styleWheel.getSelectedPosition()).getName());

          if (titleText != null) {
            String trimmedTitle = titleText.trim();
            // Line and word counts are reported as masked labels from formatCountLabel. An empty
            // title reports "0" instead of splitting, since splitting empty text would still count
            // one element.
            String lineCountLabel = trimmedTitle.isEmpty() ? "0" :
            formatCountLabel(trimmedTitle.split("\r\n|\r|\n").length);
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("titleStyleLines", lineCountLabel);

            String wordCountLabel = trimmedTitle.isEmpty() ? "0" :
                formatCountLabel(trimmedTitle.split("\\s+").length);
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("titleStyleWords", wordCountLabel);
          }
        }
        break;
    }

    // Setting mode to null and isAnimating to true makes wheel callbacks and previews no-ops
    // during the closing animation. onAnimationEnd clears the flag after the panel is hidden.
    isAnimating = true;
    mode = null;
    slideListView.refreshThumbnailState();

    updateCircleBitmap();

    float radiusPx = styleWheel.getEmptyCircleBitmap().getWidth() / 2;

    AnimationSet animationSet = new AnimationSet(true);
    animationSet.setDuration(220);
    animationSet.setInterpolator(accelerateInterpolator);

    // Shrinks the circle from the wheel's circle to the button's radius. The pivot is at the
    // top-left, so the translation below moves top-left corners.
    float scale = radius / radiusPx;
    animationSet.addAnimation(new ScaleAnimation(1f, scale, 1f, scale, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));

    int[] p = new int[2];
    styleWheel.getLocationInWindow(p);
    int[] op = new int[2];
    optionsPanel.getLocationInWindow(op);
    // Wheel centre relative to the panel. Subtracting the radius gives the circle's top-left
    // start, and the end is the button centre minus the button radius.
    float translateX = p[0] + styleWheel.getWidth() / 2 - op[0];
    float translateY = p[1] + styleWheel.getHeight() / 2 - op[1];
    animationSet.addAnimation(new TranslateAnimation(translateX - radiusPx, position.x - radius,
        translateY - radiusPx, position.y - radius));
    animationSet.addAnimation(new AlphaAnimation(1, 0));

    animationSet.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        previewImage.setVisibility(View.GONE);
        optionsPanel.setVisibility(View.INVISIBLE);
        isAnimating = false;
      }
    });

    previewImage.setVisibility(View.VISIBLE);
    previewImage.clearAnimation();
    previewImage.startAnimation(animationSet);
    styleWheel.setVisibility(View.INVISIBLE);

    ((TransitionDrawable) optionsPanel.getBackground()).reverseTransition(220);

    moviePlayerView.setVisibility(View.INVISIBLE);

    fragment.setPlayerMode(EditorFragment.MoviePlayerMode.SLIDESHOW);

    // Dropping the bitmaps stops previews until the next open supplies them.
    previousBitmap = null;
    slideBitmap = null;
  }

  /**
   * Also hides the hide-keyboard button that the text watcher shows while typing.
   */
  void hideKeyboard() {
    InputMethodManager imm =
        (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);

    if (keyboardButton != null) {
      keyboardButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onFontSelected(String font) {

    fontName = font;
    fontModifier = getSelectedFontModifier();
    if (fontPicker.isShowing()) {
      fontPicker.resetFonts(font);
    }
    updateStyleToggles();
    commitTitle();
    renderTitlePreview();
  }

  View getIconListView() {
    return optionsList;
  }

  Mode getMode() {
    return mode;
  }

  int getTitleColor() {
    return titleColor;
  }

  /**
   * Returns true when it closed the font picker, letting the caller treat the request as handled.
   */
  boolean closeOptionsIfOpen() {
    if (optionsContainer.getVisibility() == View.VISIBLE) {
      hideSubPanel();
      return true;
    }
    return false;
  }

  boolean isInteractive() {
    return !isAnimating && optionsPanel.getVisibility() == View.VISIBLE;
  }
  
  /**
   * Start of the opening animation: the centre and radius of the circle that grows into the wheel,
   * in the same coordinates as the translation computed from the panel's window position.
   */
  static class AnimationLocation {
    private float startX;
    private float startY;
    private float startRadius;

    AnimationLocation(float startX, float startY, float startRadius) {
      this.startX = startX;
      this.startY = startY;
      this.startRadius = startRadius;
    }
  }

  /**
   * Gives the font picker the bold and italic state currently selected in the toolbar.
   */
  @Override
  public FontModifier getModifier() {
    return getSelectedFontModifier();
  }

  /**
   * Applies the font returned under the result's extra when the result is OK. In every case it
   * reopens the picker 500 ms later without animation, unless the main activity is finishing or
   * destroyed.
   */
  void onFontResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && data != null) {
      String fontName = data.getStringExtra("esfn");
      onFontSelected(fontName);
    }
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (AndroidUtil.isFinishingOrDestroyed(fragment.getMainActivity())) {
          return;
        }
        showOptions(false);
      }
    }, 500);
  }

  /**
   * Prepares the panel for one slide. It loads the wheel's options and selection, the title or
   * transition state, and the preview bitmaps, then defers the entry animation and player layout
   * until after the panel becomes visible. isAnimating is cleared so a reopen during a closing
   * animation works again.
   */
  void open(final Mode mode, int slideIndex, Slide slide, final AspectRatio aspectRatio, final AnimationLocation animationLocation) {
    this.mode = mode;
    this.slideIndex = slideIndex;
    this.aspectRatio = aspectRatio;
    isAnimating = false;

    switch (mode) {
      case TRANSITION:
          CustomTransitions ct = CustomTransitions.getInstance();
          String transitionId = slide.getEntryTransitionId();
          // A slide without its own entry transition shows the catalog default as selected.
          if (transitionId == null) {
            transitionId = ct.getDefault().getName();
          }
          styleWheel.setOptions(ct.getDrawableIds());
          styleWheel.setSelectedPosition(ct.getIndex(transitionId));
          fragment.getActivity().setTitle(R.string.select_transition);
        AnalyticsFactory.getAnalytics().trackUserEvent("customTransitionOpen");
        break;
      case TITLE:
          TitleGenerators titleGenerators = TitleGenerators.getInstance();
          String currentStyleId = null;
          if (slide.getTitle() != null) {
            currentStyleId = slide.getTitle().getStyleId();
          }
          // A slide without a title starts on the last committed style.
          if (currentStyleId == null) {
            currentStyleId = titleGenerators.getCurrentGenerator().getName();
          }
          styleWheel.setOptions(titleGenerators.getDrawableIds());
          styleWheel.setSelectedPosition(titleGenerators.getIndexByName(currentStyleId));
          // Tapping the preview focuses the title field and opens the keyboard, except while the
          // font picker is shown.
          moviePlayerView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              if (fontPicker != null && fontPicker.isShowing()) {
                return;
              }
              AnalyticsFactory.getAnalytics().trackUserEvent("clickTitlePreview");

              titleEditText.requestFocus();
              showKeyboard();
            }
          });
          fragment.getActivity().setTitle(R.string.select_title);
        AnalyticsFactory.getAnalytics().trackUserEvent("selectTitleOpen");
        break;
    }

    // Stays hidden until updateTitleLayout runs, after the circle has grown into place.
    styleWheel.setVisibility(View.INVISIBLE);

    switch (mode) {
    case TRANSITION:
      titleOptionsView.setVisibility(View.GONE);
      if (titleHeaderView != null) {
        titleHeaderView.setVisibility(View.GONE);
      }
      optionsPanel.setBackgroundResource(R.drawable.select_transition_background);
      break;
    case TITLE:
      if (titleHeaderView != null) {
        titleHeaderView.setVisibility(View.VISIBLE);
      }
      titleOptionsView.setVisibility(View.INVISIBLE);
      optionsPanel.setBackgroundResource(R.drawable.select_title_background);
      SlideTitle slideTitle = slide.getTitle();
      if (slideTitle == null) {
        titleText = "";
        titleColor = 0;
        fontName = null;
        fontModifier = null;
        clearTextButton.setVisibility(View.INVISIBLE);
      } else {
        titleText = slideTitle.getText();
        titleColor = slideTitle.getColor();
        fontName = slideTitle.getFontName();
        fontModifier = slideTitle.getFontModifier();

        // A stored font name "default bold" is replaced by the catalog default font with the BOLD
        // modifier.
        if ("default bold".equals(fontName)) {
          fontName = FontCatalog.getInstance().getDefaultFontName();
          fontModifier = FontModifier.BOLD;
        }
        clearTextButton.setVisibility(View.VISIBLE);
      }
      
      // Uses the style's default modifier when the title has no font, so the bold and italic icons
      // (indices 2 and 3) match what the preview draws.
      FontModifier modifier = fontModifier; 
      if (fontName == null) {
        modifier = TitleGenerators.getInstance().getByIndex(styleWheel.getSelectedPosition()).getDefaultFontModifier();
      }
      optionsList.setIconSelectedAt(2, modifier.isBold());
      optionsList.setIconSelectedAt(3, modifier.isItalic());
      updateStyleToggles();
      // Triggers the text watcher, but titleText already holds this text, so no extra preview is
      // scheduled.
      titleEditText.setText(titleText);
      if (keyboardButton != null) {
        keyboardButton.setVisibility(View.INVISIBLE);
      }
      break;
    }
    
    optionsPanel.setVisibility(View.VISIBLE);
    slideBitmap = slideListView.getSlideBitmapAt(slideIndex);
    if (this.mode == Mode.TRANSITION) {
      if (slideIndex == 0) {
        // The first slide has no predecessor, so a black image of the same size stands in as the
        // outgoing frame.
        previousBitmap = Bitmap.createBitmap(slideBitmap.getWidth(), slideBitmap.getHeight(), Bitmap.Config.RGB_565);
        previousBitmap.eraseColor(Color.BLACK);
      } else {
        previousBitmap = slideListView.getSlideBitmapAt(slideIndex - 1);
      }
    }

    // Deferred so that it runs after the visibility change, when the sizes and window positions
    // read below are expected to be available. It stops if dismiss has already started.
    optionsPanel.post(new Runnable() {
      @Override
      public void run() {
        if (isAnimating) {
          return;
        }
        updateCircleBitmap();

        float radiusPx = styleWheel.getEmptyCircleBitmap().getWidth() / 2;
        int[] wp = new int[2];
        styleWheel.getLocationInWindow(wp);

        if (animationLocation != null) {

          AnimationSet animationSet = new AnimationSet(true);
          animationSet.setDuration(260);
          animationSet.setInterpolator(decelerateInterpolator);

          // The circle's top-left starts at (startX - startRadius, startY - startRadius) and ends
          // centred on the wheel.
          float scale = animationLocation.startRadius / radiusPx;
          // Grows the circle from the button's radius to the wheel's. The pivot is at the
          // top-left, so the translation moves the top-left corner from the button circle to the
          // wheel circle.
          animationSet.addAnimation(new ScaleAnimation(scale, 1f, scale, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
          int[] op = new int[2];
          optionsPanel.getLocationInWindow(op);
          float translateX = wp[0] + styleWheel.getWidth() / 2 - op[0];
          float translateY = wp[1] + styleWheel.getHeight() / 2 - op[1];
          animationSet.addAnimation(
                  new TranslateAnimation(animationLocation.startX - animationLocation.startRadius, translateX - radiusPx,
                          animationLocation.startY - animationLocation.startRadius, translateY - radiusPx));

          animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              updateTitleLayout();
            }
          });

          previewImage.setVisibility(View.VISIBLE);
          previewImage.startAnimation(animationSet);
        } else {
          updateTitleLayout();
        }

        ((TransitionDrawable) optionsPanel.getBackground()).startTransition(260);

        float aspectRatioValue = aspectRatio.getRatio();

        int size = styleWheel.getInnerCircleRadius();

        // Fits a rectangle with the slide's aspect ratio inside the wheel's inner circle: its
        // half-height h satisfies h² (1 + a²) = r². For example, r = 200 and a = 16/9 give
        // sqrt(40000 / 4.16) ≈ 98, a height of 196, and a width of 196 × 1.78 ≈ 348. The height is
        // never below 64.
        int height = (int) Math.sqrt(size * size / (aspectRatioValue * aspectRatioValue + 1f)) * 2;
        size = MathF.maxInt(height, 64);

        int width = (int) (size * aspectRatioValue);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moviePlayerView.getLayoutParams();

        layoutParams.width = width;
        layoutParams.height = size;

        int[] rm = new int[2];
        ((View) moviePlayerView.getParent()).getLocationInWindow(rm);

        // Centres the player on the wheel, converting from window coordinates to the player's
        // parent.
        layoutParams.topMargin =
                wp[1] + styleWheel.getHeight() / 2 - size / 2 - rm[1];

        int left = wp[0] + styleWheel.getWidth() / 2 - width / 2 - rm[0];
        // In right-to-left layout the same offset goes into the right margin.
        if (moviePlayerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
          layoutParams.rightMargin = left;
        } else {
          layoutParams.leftMargin = left;
        }

        fragment.setPlayerMode(EditorFragment.MoviePlayerMode.ANIMATION_PREVIEW);
        // Shows and starts the preview only once the 260 ms opening animation has had time to
        // finish, and not at all if dismiss has begun.
        optionsPanel.postDelayed(new Runnable() {

          @Override
          public void run() {
            if (!isAnimating) {
              moviePlayerView.setVisibility(View.VISIBLE);
              playPreview();
            }
          }
        }, 260);
      }
    });

    // The font picker starts hidden on each open. toggleOptions and showOptions rely on this state
    // to know the picker is closed.
    optionsContainer.setVisibility(View.INVISIBLE);
  }

  /**
   * Commits only when the colour actually changed, but always replays the preview.
   */
  void setTitleColor(int colorInt) {
    if (colorInt != getTitleColor()) {
      titleColor = colorInt;
      commitTitle();
    }
    renderTitlePreview();
  }
}
