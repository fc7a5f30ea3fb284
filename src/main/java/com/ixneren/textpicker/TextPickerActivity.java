/*
 * Lets the user compose a styled text label (text, font and modifier, text, stroke and bubble
 * colors, stroke width, bubble, alignment) and returns it as a TextSpec in the activity result.
 * All editing acts on one TextSpec held in textSpec: the text dialog, the two sliding bottom
 * panels, the bubble dialog and the icon toolbar each change it and then call refreshPreview,
 * which renders it to a bitmap in the preview. onCreate takes the spec from saved state first,
 * then from the launch Intent, then from createDefaultSpec, and opens the text editor at once when
 * the spec has no text. The toolbar shows one of three icon arrays, chosen by updateIconSet from
 * whether the font panel is visible and what the text holds. Callers build the launch Intent with
 * IntentBuilder and read the result with getResultIndex and hasEditExtra.
 */
package com.ixneren.textpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.Fab;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TextBitmapRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.text_picker_lib.R;

import java.util.List;

public class TextPickerActivity extends AppCompatActivity implements HorizontalIconListView.OnIconClickListener,
    BubblesDialog.BubblesDialogListener, FontPickerController.OnFontSelectedListener {

  /**
   * Builds the launch Intent; FLAG_ACTIVITY_CLEAR_TOP with FLAG_ACTIVITY_SINGLE_TOP reuses an
   * instance already on top of the task instead of stacking a second one.
   */
  public static class IntentBuilder {
    private Intent intent;

    public IntentBuilder(Context c) {
      intent = new Intent(c, TextPickerActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }


    /**
     * onCreate reads this flag into selectAllOnEdit, which opens the editor at start with the
     * existing text fully selected.
     */
    public void setOpenEditor() {
      intent.putExtra(KEY_OPEN_EDITOR_AT_START, true);
    }

    /**
     * onCreate only reads the index back when the spec also carries text, and returnResult then
     * echoes it so the caller can get it from getResultIndex.
     */
    public void setInitialIndex(int index) {
      intent.putExtra(KEY_INITIAL_INDEX, index);
    }

    /**
     * The spec goes under the same key that returnResult uses for the result, so an earlier result
     * can be passed straight back in to edit it.
     */
    public void setTextSpec(TextSpec spec) {
      intent.putExtra(EXTRA_TEXT_RESULT_SPEC, spec);
      intent.putExtra(KEY_KEEP_EDIT_TEXT, true);
    }

    public Intent build() {
      return intent;
    }
  }

  /**
   * Seven icons: the basic four plus the three alignment icons that onIconClick maps to text align
   * 0, 1 and 2. updateIconSet compares arrays by reference, so these three arrays must stay the
   * same instances.
   */
  private final static int [] allIcons = {R.drawable.o, R.drawable.p ,R.drawable.r, R.drawable.q, R.drawable.l, R.drawable.k, R.drawable.m};
  private final static int [] basicIcons = {R.drawable.o, R.drawable.p ,R.drawable.r, R.drawable.q};
  /**
   * Positions 2 and 3 are the modifier toggles that updateFontModifierIcons enables and
   * getSelectedFontModifier reads as bold and italic.
   */
  private final static int [] fontModeIcons = {R.drawable.o, R.drawable.p, R.drawable.a, R.drawable.b};

  /**
   * Passed to FontPickerController; onActivityResult matches it to take the chosen font name from
   * the "esfn" extra.
   */
  private static final int REQUEST_POOL_CHANGE = 10;
  private static final String KEY_FIRST_TEXT = "KFT";
  /**
   * KEY_INITIAL_INDEX and KEY_KEEP_EDIT_TEXT are used in launch extras, result extras and saved
   * state alike.
   */
  private static final String KEY_INITIAL_INDEX = "KTI";
  private static final String KEY_KEEP_EDIT_TEXT = "KEET";
  private static final String KEY_TEXT_SPEC = "KTSP";
  private static final String KEY_OPEN_EDITOR_AT_START = "OET";
  public static final String EXTRA_TEXT_RESULT_SPEC = "ixneren_textpicker_text_result";

  /**
   * Tells setColorForTarget which spec color to set; openColorPicker treats any value that is
   * neither text nor stroke as the bubble.
   */
  private static final int TARGET_TEXT_COLOR = 7;
  private static final int TARGET_TEXT_STROKE_COLOR = 8;
  private static final int TARGET_BUBBLE_COLOR = 9;

  private FragmentManager fragmentManager;


  private ImageView previewView;
  private ViewGroup fontPanel;
  private View colorPanel;
  private EditText textInput;
  private String fontName;
  private FontModifier fontModifier;
  /**
   * Stays true until the editor's OK is pressed once; while true, Cancel on a launch that is not
   * an edit closes the activity.
   */
  private boolean textIsNew = true;
  private Fab fab;
  private int fabMargin;
  private int[] currentIcons;
  /**
   * -1 means no index was supplied; returnResult leaves it out in that case.
   */
  private int initialIndex = -1;
  /**
   * True only when the activity was launched with a spec that already has text, so the result is
   * marked as an edit.
   */
  private boolean hasResultExtras;


  private TextSpec textSpec;
  private TextBitmapRenderer renderer;
  private FontPickerController fontPicker;
  private AlertDialog textDialog;
  private ColorPickerDialog colorDialog;
  /**
   * Longer side of the display in pixels, worked out on the first refreshPreview; 0 means not
   * worked out yet.
   */
  private int screenSize = 0;
  HorizontalIconListView iconList;
  /**
   * Selects all text when the editor opens instead of putting the cursor at the end; cleared after
   * the first OK.
   */
  private boolean selectAllOnEdit = false;


  public TextPickerActivity() {
    fragmentManager = getSupportFragmentManager();
  }

  /**
   * Each panel hide skips its own fab update so that the fab moves once after both.
   */
  private void hidePanels() {
    hideFontPanel(false);
    hideColorPanel(false);
    repositionFab();
  }

  private void hideFontPanel(boolean updateFab) {
    slideOutPanel(fontPanel);

    if (updateFab) {
      repositionFab();
    }
  }

  private void hideKeyboard() {
    Log.noOp();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
  }

  private void hideColorPanel(boolean updateFab) {
    slideOutPanel(colorPanel);
    if (updateFab) {
      repositionFab();
    }
  }

  /**
   * Slides the view down by its own height over 150 ms. Visibility turns INVISIBLE only when the
   * animation ends, so isViewVisible still reports it as shown while it moves. INVISIBLE rather
   * than GONE keeps its measured height for the next slide-in.
   */
  private void slideOutPanel(final View view) {
    if (isViewVisible(view)) {
      TranslateAnimation a = new TranslateAnimation(0, 0, 0, view.getHeight());
      a.setDuration(150);
      a.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          view.setVisibility(View.INVISIBLE);
          // When the font panel is the one hidden, this leaves font mode and the toolbar selection
          // is cleared. When the color panel is hidden while the font panel is visible, the
          // font-mode icons stay and the modifier toggles keep their state.
          updateIconSet();
          if (currentIcons != fontModeIcons) {
            iconList.setSelectedIndex(-1);
          }
        }
      });
      view.startAnimation(a);
    }
  }

  private boolean isFontPanelVisible() {
    return isViewVisible(fontPanel);
  }

  private boolean isColorPanelVisible() {
    return isViewVisible(colorPanel);
  }

  private static boolean isViewVisible(View view) {
    return view.getVisibility() == View.VISIBLE;
  }

  /**
   * Moves the fab back to its resting offset and marks it inactive; does nothing if it is already
   * inactive. showFab uses half of the same dimension, which raises the fab while a panel is open.
   */
  private void repositionFab() {
    if (fab.isActive()) {
      fab.setPosition(null, Fab.GravityX.INNER_LEFT, fabMargin, Fab.GravityY.CENTER_ON_BOTTOM,
          getResources().getDimensionPixelOffset(R.dimen.c));
      fab.setActive(false);
    }

  }

  /**
   * Runs before onBubbleSelected stores the new id, so getBubbleId still gives the previous one.
   * Only the first bubble on an all-white spec (white text, white bubble color, no stroke or a
   * white one) switches the text to dark gray. The default spec has a black stroke of 0.03, so it
   * is left as is unless the stroke was set to zero or white.
   */
  private void applyDefaultTextColor(int bubbleId) {
    if (bubbleId == 0) {
      return;
    }

    //if bubble had not been set yet and The color was not set to anything non default
    if (textSpec.getBubbleId() == 0 &&
        textSpec.getBubbleColor() == Color.WHITE &&
        textSpec.getTextColor()  == Color.WHITE &&
        (textSpec.getRelativeStrokeWidth() == 0 || textSpec.getStrokeColor() == Color.WHITE)) {
      textSpec.setTextColor(Color.DKGRAY);
    }
  }

  private void showFab() {
    if (!fab.isActive()) {
      fab.setPosition(null, Fab.GravityX.INNER_LEFT, fabMargin, Fab.GravityY.CENTER_ON_BOTTOM,
          getResources().getDimensionPixelOffset(R.dimen.c) / 2);
      fab.setActive(true);
    }
  }

  /**
   * The position in a palette row indexes PalletteColors.colors directly.
   */
  private void onPaletteColorPicked(int index, final int target) {
    setColorForTarget(PalletteColors.colors[index].color, target);
  }

  /**
   * The spec is always returned; the edit marker and index are added only for edit launches, which
   * lets hasEditExtra tell a new text from an edited one.
   */
  private void returnResult() {
    Intent i = new Intent();
    i.putExtra(EXTRA_TEXT_RESULT_SPEC, textSpec);
    if (hasResultExtras) {
      i.putExtra(KEY_KEEP_EDIT_TEXT, true);
      if (initialIndex !=-1) {
        i.putExtra(KEY_INITIAL_INDEX, initialIndex);
      }
    }
    setResult(RESULT_OK, i);
    finish();
  }

  /**
   * Seeds the dialog with the target's current color and applies each change live through
   * setColorForTarget. On dismiss the field is cleared so that onStop has nothing left to dismiss.
   */
  private void openColorPicker(final int target) {
    int initialColor;
    if (target == TARGET_TEXT_COLOR) {
      initialColor = textSpec.getTextColor();
    } else if (target == TARGET_TEXT_STROKE_COLOR) {
      initialColor = textSpec.getStrokeColor();
    } else {
      initialColor = textSpec.getBubbleColor();
    }

    colorDialog = new ColorPickerDialog(this, initialColor, new ColorPickerDialog.OnColorChangeListener() {
      @Override
      public void onColorChanged(int color) {
        setColorForTarget(color, target);
      }
    });

    colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface arg0) {
        colorDialog = null;
      }
    });

    colorDialog.show();
  }

  /**
   * Builds a new dialog on every call, replacing both textInput and textDialog.
   */
  private void showTextEditor() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.h, null);
    builder.setView(dialogView);
    textInput = (EditText) dialogView.findViewById(R.id.c);

    String initialText = textSpec.getText();
    if (initialText != null) {
      textInput.setText(initialText);
      if (selectAllOnEdit) {
        textInput.selectAll();
      } else {
        textInput.setSelection(initialText.length());
      }
    }

    String hintText = textSpec.getHint();
    if (hintText != null) {
      textInput.setHint(hintText);
    }

    // Requested before the dialog is shown, then again after 50 ms in case the first request came
    // too early to take effect.
    showKeyboard();
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The text is trimmed on OK, but the button only checks for zero length, so input made
        // only of spaces is accepted and stored as an empty string.
        String text = textInput.getText().toString().trim();
        textSpec.setText(text);
        refreshPreview();
        // A newline in the text can switch the toolbar to the full icon set.
        updateIconSet();

        textIsNew = false;
        selectAllOnEdit = false;
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            // Cancelling the first entry of a new text leaves nothing to show, so the activity
            // closes; edits and later cancels keep it open.
            if (textIsNew && !hasResultExtras) {
              TextPickerActivity.this.finish();
            }
          }
        });

    textDialog = builder.create();
    textDialog.show();

    // AlertDialog only creates its buttons in show(), so the button is looked up after that call.
    // OK starts disabled when there is no initial text.
    Button okButton = textDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    okButton.setEnabled(initialText != null && initialText.length() > 0);

    textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          hideKeyboard();
        }
      }
    });

    textInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
          textDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        } else {
          textDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
      }
    });
  }

  private void setColorForTarget(int color, final int target) {
    switch(target) {
    case TARGET_BUBBLE_COLOR:
      textSpec.setBubbleColor(color);
      break;

    case TARGET_TEXT_COLOR:
      textSpec.setTextColor(color);
      break;

    case TARGET_TEXT_STROKE_COLOR:
      textSpec.setStrokeColor(color);
      break;
    }
    refreshPreview();
  }




  /**
   * The font panel comes first. Otherwise, text that is null or a single line with no bubble gets
   * the basic set, and anything else gets all icons, which adds the alignment icons. Example: "Hi"
   * with no bubble gives basicIcons, "Hi\nthere" gives allIcons. The icon list is only reset when
   * the array really changes, so its selection survives calls that change nothing.
   */
  private void updateIconSet() {
    int []newList;


    if (fontPanel != null && isViewVisible(fontPanel)) {
      newList = fontModeIcons;
    } else if (textSpec.getText() == null ||
        (textSpec.getText().indexOf('\n') < 0 && textSpec.getBubbleId() == 0)) {
      newList = basicIcons;
    } else {
      newList = allIcons;
    }


    if (newList != currentIcons) {
      currentIcons = newList;
      iconList.setIcons(newList);
    }
  }

  /**
   * Selects the position of the drawable in the current set, or clears the selection when it is
   * not there.
   */
  private void selectIconForDrawable(int drawableId) {
    for (int i=0;i<currentIcons.length;i++) {
      if (currentIcons[i] == drawableId) {
        iconList.setSelectedIndex(i);
        return;
      }
    }
    iconList.setSelectedIndex(-1);

  }

  private void showBubblesDialog() {
    BubblesDialog bd = new BubblesDialog();
    bd.setBubblesDialogListener(this);
    bd.show(fragmentManager, "BubblesDialog");
  }

  /**
   * Order matters: slideInPanel makes the panel VISIBLE at once, so updateIconSet switches to font
   * mode, and only then may updateFontModifierIcons run, since it checks for font mode. Passing
   * the font drawable skips selection in slideInPanel because the icon set is about to change.
   */
  private void showFontPanel() {
    hideColorPanel(false);
    slideInPanel(fontPanel, R.drawable.p);
    updateIconSet();
    updateFontModifierIcons();

    // The panel height is known even on the first show because a hidden panel is INVISIBLE, not
    // GONE.
    fontPicker.show(fontName, fontPanel.getHeight(), true);
    showFab();
  }

  private void showKeyboard() {
    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
    textInput.postDelayed(new Runnable() {
      @Override
      public void run() {
        imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
      }
    }, 50);
  }

  private void showColorPanel() {
    hideFontPanel(false);
    slideInPanel(colorPanel, R.drawable.r);
  }

  /**
   * Starts offset by the view's own height and slides up over 150 ms. Unlike slideOutPanel, it
   * sets VISIBLE at once, so visibility checks see the panel as shown right away.
   */
  private void slideInPanel(final View view, int newSelectedIconDrawableId) {
    if (!isViewVisible(view)) {
      TranslateAnimation a = new TranslateAnimation(0, 0, view.getHeight(), 0);
      a.setDuration(150);
      view.startAnimation(a);
      view.setVisibility(View.VISIBLE);

      if (newSelectedIconDrawableId != R.drawable.p) {
        selectIconForDrawable(newSelectedIconDrawableId);
      }

      showFab();
    }
  }

  private void updateBubbleVisibility() {
    // Bubble id 0 means no bubble, and then the view takes no layout space.
    int visibility = (textSpec.getBubbleId() == 0 ? View.GONE : View.VISIBLE);
    View bubble = findViewById(R.id.o);
    bubble.setVisibility(visibility);
  }

  /**
   * Renders at the longer screen side, worked out once. For example, 1080×1920 renders at width
   * 1920 in either orientation.
   */
  private void refreshPreview() {
    updateBubbleVisibility();
    if (screenSize == 0) {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);

      screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }
    Bitmap textBitmap = renderer.renderBitmapWithWidth(this, screenSize);
    previewView.setImageBitmap(textBitmap);
  }

  /**
   * Positions 2 and 3 match the two modifier entries of fontModeIcons. A toggle the catalog does
   * not offer for the current font is disabled and deselected. This only changes the icons; the
   * fontModifier field is unchanged.
   */
  private void updateFontModifierIcons() {
    Log.mustBeTrueWithMessage(currentIcons == fontModeIcons, "Can't adjust font modifiers when they are not visible");

    iconList.setIconSelectedAt(2,  fontModifier.isBold());
    iconList.setIconSelectedAt(3, fontModifier.isItalic());

    if (FontCatalog.getInstance().hasModifier(fontName, FontModifier.BOLD)) {
      iconList.setIconEnabled(2, true);
    } else {
      iconList.setIconEnabled(2, false);
      iconList.setIconSelectedAt(2, false);
    }

    if (FontCatalog.getInstance().hasModifier(fontName, FontModifier.ITALIC)) {
      iconList.setIconEnabled(3, true);
    } else {
      iconList.setIconEnabled(3, false);
      iconList.setIconSelectedAt(3, false);
    }
  }

  /**
   * Text is left null, so onCreate opens the editor and only the hint shows at first.
   */
  private TextSpec createDefaultSpec() {
    TextSpec spec = new TextSpec();
    spec.setStrokeColor(Color.BLACK);
    spec.setRelativeStrokeWidth(0.03f);
    spec.setTextColor(Color.WHITE);

    spec.setHint(getString(R.string.textpicker_u));

    spec.setFontName(FontCatalog.getInstance().getDefaultFontName());
    spec.setFontModifier(FontModifier.REGULAR);
    spec.setTextAlign(1);
    spec.setPadding(10);

    spec.setBubbleId(0);
    return spec;

  }

  /**
   * A single -1 entry means nothing is selected, which gives REGULAR. Otherwise each selected
   * index is looked up in fontModeIcons. For example, [2, 3] gives bold and italic, and any other
   * icon in the list adds nothing.
   */
  private FontModifier getSelectedFontModifier() {
    boolean bold = false;
    boolean italic = false;

    List<Integer> selectedIndices = iconList.getSelectedIndices();
    for (Integer index : selectedIndices) {
      if (index == -1) {
        Log.mustBeTrueWithMessage(selectedIndices.size() == 1, "Can't be non-selected in multiple selection");
        return FontModifier.REGULAR;
      }

      if (fontModeIcons[index] == R.drawable.a) {
        bold = true;
      } else if (fontModeIcons[index] == R.drawable.b) {
        italic = true;
      }
    }

    return FontModifier.getFontModifier(bold, italic);
  }

  /**
   * Dispatches on the drawable id rather than the position, because the same position holds
   * different icons in the three sets.
   */
  @Override
  public void onIconClick(int position) {
    int drawableId = currentIcons[position];
    if (drawableId == R.drawable.o) {
      showTextEditor();
      return;
    }

    if (drawableId == R.drawable.p) {
      //font icon
      if (isFontPanelVisible()) {
        hideFontPanel(true);
      } else {
        showFontPanel();
      }
      return;
    }


    if (drawableId == R.drawable.r) {
      //color icon
      if (isColorPanelVisible()) {
        hideColorPanel(true);
      } else {
        showColorPanel();
      }
      return;
    }

    if (drawableId == R.drawable.q) {
      //bubble icon
      hidePanels();
      showBubblesDialog();
      return;
    }

    if (drawableId == R.drawable.l) {
      hidePanels();
      textSpec.setTextAlign(0);
      refreshPreview();
      return;
    }

    if (drawableId == R.drawable.k) {
      hidePanels();
      textSpec.setTextAlign(1);
      refreshPreview();
      return;
    }

    if (drawableId == R.drawable.m) {
      //right align
      hidePanels();
      textSpec.setTextAlign(2);
      refreshPreview();
      return;

    }

    // Falling through every check means a modifier toggle in font mode was clicked.
    Log.mustBeTrueWithMessage(isViewVisible(fontPanel),
        "No recognizable icon, it should be a font modifier in font selector mode");

    // Toggle first, then recompute the modifier from all selections, refresh the picker's list,
    // which can read getModifier, and reapply the current font with the new modifier.
    iconList.toggleSelectedIndex(position);
    fontModifier = getSelectedFontModifier();
    if (fontPicker.isShowing()) {
      fontPicker.notifyFontsChanged();
    }
    onFontSelected(fontName);
  }

  /**
   * Writes both the font name and the current modifier into the spec, so a font picked in the list
   * keeps bold or italic as toggled.
   */
  @Override
  public void onFontSelected(String fontName) {
    new StringBuilder().append("Selected font ").append(fontName);
    this.fontName = fontName;
    textSpec.setFontName(fontName);
    textSpec.setFontModifier(fontModifier);
    updateFontModifierIcons();
    refreshPreview();
  }

  @Override
  public FontModifier getModifier() {
    return fontModifier;
  }

  @Override
  public void onDialogDismissed() {
  }

  /**
   * applyDefaultTextColor must run before setBubbleId, since it tests that no bubble was set
   * before.
   */
  @Override
  public void onBubbleSelected(int bubbleId) {
    applyDefaultTextColor(bubbleId);
    textSpec.setBubbleId(bubbleId);
    // A bubble color of 0 is given a light gray default.
    if (textSpec.getBubbleColor() == 0) {
      textSpec.setBubbleColor(0xffe0e0e0);
    }
    updateIconSet();
    refreshPreview();
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_POOL_CHANGE && resultCode == RESULT_OK && data != null) {
      String selectedFontName = data
          .getStringExtra("esfn");
      onFontSelected(selectedFontName);
      fontPicker.resetFonts(selectedFontName);
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes any open panel first and leaves the activity only when none is showing.
    if (isFontPanelVisible() || isColorPanelVisible()) {
      hidePanels();
    } else {
      super.onBackPressed();
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.f);

    iconList = (HorizontalIconListView) findViewById(R.id.z);
    iconList.setScaleType(HorizontalIconListView.ScaleType.CENTER);
    iconList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.INNER_RECT);
    iconList.setOnIconClickListener(this);

    fab = new Fab(this);
    fab.setIcon(R.drawable.n);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        returnResult();
      }
    });
    // A 16 dp left margin; the fab starts at its resting offset, matching the inactive state.
    fabMargin = (int) UnitsHelper.dpToPx(this, 16);
    fab.setPosition(null, Fab.GravityX.INNER_LEFT, fabMargin, Fab.GravityY.CENTER_ON_BOTTOM,
        getResources().getDimensionPixelOffset(R.dimen.c));
    fab.show();

    Bundle extras = getIntent().getExtras();
    // Saved state takes priority over the Intent, so a re-created activity keeps the user's edits
    // instead of reloading the launch spec.
    if (savedInstanceState != null) {
      textSpec = savedInstanceState.getParcelable(KEY_TEXT_SPEC);
      textIsNew = savedInstanceState.getBoolean(KEY_FIRST_TEXT);
      initialIndex = savedInstanceState.getInt(KEY_INITIAL_INDEX);
      hasResultExtras = savedInstanceState.getBoolean(KEY_KEEP_EDIT_TEXT);
      selectAllOnEdit = savedInstanceState.getBoolean(KEY_OPEN_EDITOR_AT_START);
    } else if (extras  != null) {
      textSpec = extras.getParcelable(EXTRA_TEXT_RESULT_SPEC);
      // Only a spec that has text counts as an edit. A spec without text acts as a new text with
      // preset styling, and the editor opens for it.
      if (textSpec != null && textSpec.getText() != null) {
        hasResultExtras = true;
        initialIndex = extras.getInt(KEY_INITIAL_INDEX, -1);
      }
      selectAllOnEdit = extras.getBoolean(KEY_OPEN_EDITOR_AT_START, false);
    }

    if (textSpec == null) {
      textSpec = createDefaultSpec();
      hasResultExtras = false;
    }

    // The editor dialog opens before the panels and renderer are set up; its OK handler, which
    // refreshes the preview, can only run after onCreate returns.
    if (textSpec.getText() == null || selectAllOnEdit) {
      showTextEditor();
    }

    updateIconSet();

    // textSpec is not reassigned after this line, so the renderer gets the same instance that
    // every later setter changes.
    renderer = new TextBitmapRenderer(textSpec);

    fontPanel = (ViewGroup) findViewById(R.id.p);

    fontPicker = new FontPickerController(this, fontPanel, REQUEST_POOL_CHANGE);

    fontPicker.setOnFontSelectedListener(this);

    fontName = textSpec.getFontName();
    fontModifier = textSpec.getFontModifier();
    // A spec naming "default bold" is split into the catalog's default font plus the BOLD
    // modifier.
    if (fontName.equals("default bold")) {
      fontName = FontCatalog.getInstance().getDefaultFontName();
      fontModifier = FontModifier.BOLD;
    }

    colorPanel = findViewById(R.id.y);

    // Each of the three palette rows and color-picker buttons follows the same pattern, differing
    // only in the target constant.
    HorizontalIconListView textColorList = (HorizontalIconListView) findViewById(R.id.s);
    textColorList.setPressedColor(getResources().getColor(R.color.a));

    textColorList.setIcons(PalletteColors.getResourceIds());
    textColorList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
      @Override
      public void onIconClick(int position) {
        onPaletteColorPicked(position, TARGET_TEXT_COLOR);
      }
    });

    findViewById(R.id.v).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openColorPicker(TARGET_TEXT_COLOR);
      }
    });

    HorizontalIconListView strokeColorList = (HorizontalIconListView) findViewById(R.id.r);
    strokeColorList.setPressedColor(getResources().getColor(R.color.a));

    strokeColorList.setIcons(PalletteColors.getResourceIds());
    strokeColorList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
      @Override
      public void onIconClick(int position) {
        onPaletteColorPicked(position, TARGET_TEXT_STROKE_COLOR);
      }
    });
    findViewById(R.id.u).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openColorPicker(TARGET_TEXT_STROKE_COLOR);
      }
    });

    HorizontalIconListView bubbleColorList = (HorizontalIconListView) findViewById(R.id.q);
    bubbleColorList.setPressedColor(getResources().getColor(R.color.a));


    bubbleColorList.setIcons(PalletteColors.getResourceIds());
    bubbleColorList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
      @Override
      public void onIconClick(int position) {
        onPaletteColorPicked(position, TARGET_BUBBLE_COLOR);
      }
    });
    findViewById(R.id.t).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openColorPicker(TARGET_BUBBLE_COLOR);
      }
    });

    // Progress is in hundredths of the relative width, so max 15 means 0.15 and the default 0.03
    // shows as 3. Rounding down with the int cast can shift a value between steps.
    SeekBar strokeWidthBar = (SeekBar) findViewById(R.id.w);
    strokeWidthBar.setMax(15);
    strokeWidthBar.setProgress((int)(textSpec.getRelativeStrokeWidth()*100));
    strokeWidthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float strokeWidth = progress/100f;
        textSpec.setRelativeStrokeWidth(strokeWidth);

        refreshPreview();
      }
    });

    previewView = (ImageView) findViewById(R.id.x);

    previewView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTextEditor();
      }
    });


    // Re-renders on every layout pass, including the first one after the views are measured.
    previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        refreshPreview();
      }
    });

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home){
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the same keys that onCreate reads back when savedInstanceState is not null.
    outState.putParcelable(KEY_TEXT_SPEC, textSpec);
    outState.putBoolean(KEY_KEEP_EDIT_TEXT, hasResultExtras);
    outState.putBoolean(KEY_FIRST_TEXT, textIsNew);
    outState.putInt(KEY_INITIAL_INDEX, initialIndex);
    outState.putBoolean(KEY_OPEN_EDITOR_AT_START, selectAllOnEdit);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Dialogs are closed when the activity stops. colorDialog's field is cleared here as well,
    // while textDialog stays referenced and is rebuilt by the next showTextEditor.
    if (colorDialog != null) {
      colorDialog.dismiss();
      colorDialog = null;
    }

    if (textDialog != null && textDialog.isShowing()) {
      textDialog.dismiss();
    }

  }

  /**
   * Returns -1 when the result carries no index, which happens for new texts or edits launched
   * without one.
   */
  public static int getResultIndex(Intent data) {
    return data.getIntExtra(KEY_INITIAL_INDEX, -1);
  }

  /**
   * True only for results of edit launches, which returnResult marks with KEY_KEEP_EDIT_TEXT.
   */
  public static boolean hasEditExtra(Intent data) {
    return data.hasExtra(KEY_KEEP_EDIT_TEXT);
  }
}
