/*
 * Builds a titleless dialog whose content is created entirely in onCreate: a ColorPickerView, a
 * row of recent or preset color buttons and cancel and OK buttons. The OK button carries a swatch
 * bitmap that is redrawn whenever the picker or a swatch button changes the color. Cancel keeps a
 * swatch of the initial color and only dismisses. OK moves the chosen color to the front of the
 * recent-color list stored in CommonPrefs, passes it to the listener and dismisses.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

@SuppressWarnings("unused")
public class ColorPickerDialog extends Dialog {

    /**
     * Fallbacks for empty recent-color slots, used in this order.
     */
    private static final int[] PRESET_COLORS = {Color.BLACK, 0xff808080,
            0xffc0c0c0, Color.WHITE,
            0xff33b5e5, 0xffc58be2,
            0xff99cc00, 0xffffbd21, 0xffFF4444};

	public interface OnColorChangeListener{
        public void onColorChanged(int newColor);
    }
	
	private int initialColor;
	private OnColorChangeListener colorChangeListener;

    public ColorPickerDialog(Context context, int initialColor, OnColorChangeListener colorChangeListener) {
        super(context);
        this.initialColor = initialColor;
        this.colorChangeListener = colorChangeListener;
    }
    
    /**
     * Fills a size×size square with the color, then strokes a dark border inset by half the stroke
     * width so the whole stroke stays inside the square, e.g. size 42 and stroke 3 give a border
     * rectangle from 1.5 to 40.5.
     */
    private void drawColorSwatch(Canvas canvas, int size, int color, float strokeWidth, Paint paint){
		paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    	canvas.drawRect(0, 0, size, size, paint);

    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(strokeWidth);
    	paint.setColor(0xff333333);
    	canvas.drawRect(strokeWidth*.5f, strokeWidth*.5f, size-strokeWidth*.5f, size-strokeWidth*.5f, paint);
    }

    /**
     * Moves color to the front of the recent list by shifting earlier entries down one slot until
     * its old position: [A, B, C] with B gives [B, A, C]; with a new X it gives [X, A, B],
     * dropping the last entry.
     */
    private void saveRecentColor(int color){
        CommonPrefs cp = CommonPrefs.getInstance(getContext());
        int[] recentColors = cp.getRecentColors();
        int curColor = color;
        int i=0;
        for(; i<recentColors.length; i++){
            int tmp = recentColors[i];
            recentColors[i] = curColor;
            if(tmp == color){
                break;
            }
            curColor = tmp;
        }
        cp.save();
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView, which happens at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();

        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xffeeeeee);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));


        LinearLayout buttonLayout = new LinearLayout(c);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		(int)UnitsHelper.dpToPx(c, 48));
        buttonLayoutParams.gravity = (Gravity.RIGHT);

        int padding = (int) UnitsHelper.dpToPx(c, 6);
        buttonLayout.setLayoutParams(buttonLayoutParams);
        buttonLayout.setPadding(padding, padding, padding, padding);
        
        // Transparent normally and a light gray overlay while pressed; the cancel button gets its
        // own instance below so each button keeps its own drawable state.
        StateListDrawable pressedDrawable = new StateListDrawable();
    	pressedDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x20000000));
    	pressedDrawable.addState(new int[]{}, new ColorDrawable(0x00000000));
    	
    	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		(int)UnitsHelper.dpToPx(c, 36));


        Button okButton = new Button(c);
        okButton.setText(android.R.string.ok);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            okButton.setAllCaps(true);
        }
        okButton.setLayoutParams(buttonParams);

        okButton.setBackgroundDrawable(pressedDrawable);
        okButton.setTextColor(0xff009688);
        okButton.setTextSize(14);
        okButton.setTypeface(Typeface.DEFAULT_BOLD);

        // Swatch height follows the 14sp button text; the bitmap is 1.5 times as wide, so the
        // transparent right third acts as a gap between swatch and label, e.g. 42 px gives a 63×42
        // bitmap.
        final int swatchSize = (int) UnitsHelper.spToPx(c, 14);
    	final Bitmap okSwatch = Bitmap.createBitmap((int)(swatchSize*1.5f), swatchSize, Bitmap.Config.ARGB_8888);
    	final Canvas swatchCanvas = new Canvas(okSwatch);
    	final Paint swatchPaint = new Paint();
    	final float strokeWidth = UnitsHelper.dpToPx(c, 1);

    	// Drawn into okSwatch through swatchCanvas; later redraws through the same canvas change
    	// what the OK button's BitmapDrawable shows once the button is invalidated.
    	drawColorSwatch(swatchCanvas, swatchSize, initialColor, strokeWidth, swatchPaint);

        okButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(c.getResources(), okSwatch), null, null, null);

        StateListDrawable pressedDrawable2 = new StateListDrawable();
        pressedDrawable2.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x20000000));
        pressedDrawable2.addState(new int[]{}, new ColorDrawable(0x00000000));

        Button cancelButton = new Button(c);

        cancelButton.setLayoutParams(buttonParams);

        cancelButton.setText(android.R.string.cancel);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            cancelButton.setAllCaps(true);
        }
        cancelButton.setBackgroundDrawable(pressedDrawable2);
        cancelButton.setTextColor(0xff009688);
        cancelButton.setTextSize(14);

        // Cancel's swatch is drawn once with the initial color and never redrawn.
        final Bitmap cancelSwatch = Bitmap.createBitmap((int)(swatchSize*1.5f), swatchSize, Bitmap.Config.ARGB_8888);
        final Canvas cancelSwatchCanvas = new Canvas(cancelSwatch);

    	drawColorSwatch(cancelSwatchCanvas, swatchSize, initialColor, strokeWidth, swatchPaint);

        cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(c.getResources(), cancelSwatch), null, null, null);
        
        LinearLayout pickerContainer = new LinearLayout(c);
        pickerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        final int pad = (int) UnitsHelper.dpToPx(c, 12);
        pickerContainer.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        pickerContainer.setLayoutParams(containerParams);

        final ColorPickerView picker = new ColorPickerView(c, initialColor);
        int piSize = (int)UnitsHelper.dpToPx(c, 220);
        picker.setLayoutParams(
        		new ViewGroup.LayoutParams(piSize, piSize));
        
        // Keeps the OK swatch in step with the color chosen in the picker.
        picker.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener(){
			@Override
			public void onColorChanged(int newColor) {
				drawColorSwatch(swatchCanvas, swatchSize, newColor, strokeWidth, swatchPaint);
		        okButton.invalidate();
			}
        });
        
        TableLayout swatchTable = new TableLayout(c);
        swatchTable.setShrinkAllColumns(true);
        swatchTable.setStretchAllColumns(true);
        swatchTable.setPadding(0, 0, 0, (int)UnitsHelper.dpToPx(c, 4));
        swatchTable.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        		(int)UnitsHelper.dpToPx(c, 28)));
                
        int edgeMargin = (int)UnitsHelper.dpToPx(c, 4);
        swatchTable.setPadding(edgeMargin, 0, edgeMargin, 0);
        
        TableRow swatchRow = new TableRow(c);
        // Slots holding 0 are treated as empty and filled with the next preset in order, so a
        // fresh list shows the presets while used colors take their place.
        int[] recentColors = CommonPrefs.getInstance(c).getRecentColors();
        int presetIndex = 0;
        for(int i=0; i<recentColors.length; i++){
            if(recentColors[i] == 0){
                recentColors[i] = PRESET_COLORS[presetIndex++];
            }
        }
        for(int i=0; i<recentColors.length; i++){
            final int presetColor = recentColors[i];
            Button presetButton = new Button(c);
            presetButton.setBackgroundColor(presetColor);
            presetButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Sets the picker and the OK swatch together; the picker's own listener may
					// fire as well.
					picker.setColor(presetColor);
					drawColorSwatch(swatchCanvas, swatchSize, presetColor, strokeWidth, swatchPaint);
                    okButton.invalidate();
				}
        	});
        	swatchRow.addView(presetButton);
        }
        swatchTable.addView(swatchRow);

        buttonLayout.addView(cancelButton);
        buttonLayout.addView(okButton);

        layout.addView(pickerContainer);
        pickerContainer.addView(picker);
        layout.addView(swatchTable);
        layout.addView(buttonLayout);

        setContentView(layout);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        
        // Reads the picker's color only on OK, so the listener is told only about confirmed
        // choices.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int color = picker.getColor();
                saveRecentColor(color);
                colorChangeListener.onColorChanged(color);
                dismiss();
            }
        });
    }

}
