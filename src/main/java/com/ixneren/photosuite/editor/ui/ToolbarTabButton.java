/*
 * TextView implementing Checkable: the checked flag adds state_checked to the drawable state so
 * selectors can style the tab. It can also lower its alpha while unchecked. setChecked refreshes
 * the drawable state only on a real change, and setDimmedWhenNotChecked applies the dim rule at
 * once.
 */
package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * TextView that can be "checked"
 */
public class ToolbarTabButton extends TextView implements Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;
    private boolean dimWhenNotChecked;
    private boolean dimmed;

    public ToolbarTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.checked = false;
        this.dimWhenNotChecked = false;
        this.dimmed = false;
        init(context);
    }
    
    private void init(Context context) {        
    }

    @Override
    public boolean isChecked() {
        return checked;
    }
    
    @Override
     protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so state_checked can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
             mergeDrawableStates(drawableState, CHECKED_STATE_SET);
         }
         return drawableState;
     }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            
            // With dim-when-unchecked on, checking undims the tab and unchecking dims it.
            if (dimWhenNotChecked) {
                setDimmed(!checked);
            }
            
            refreshDrawableState();
        }
    }
    
    public void setDimmed(boolean dimmed) {
        // Alpha is set only when the dimmed flag actually flips, so repeated calls do nothing.
        if (this.dimmed != dimmed) {
            //dimmed tabs are drawn slightly transparent
            if (dimmed) {
                setAlpha(0.8f);
            } else {
                setAlpha(1.0f);
            }
            this.dimmed = dimmed;
        }   
    }
    
    public void setDimmedWhenNotChecked(boolean dimmedWhenNotChecked) {
        this.dimWhenNotChecked = dimmedWhenNotChecked;
        setDimmed(dimmedWhenNotChecked && !isChecked());
    }
    
    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
