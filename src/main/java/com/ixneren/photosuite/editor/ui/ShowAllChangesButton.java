/*
 * ImageButton that reports finger down and finger up to an optional OnPressListener, so a caller
 * can act only while it is held. Only an enabled button reacts, and only down and up reach the
 * ImageButton's own handling.
 */
package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Button to show all changes
 */
public class ShowAllChangesButton extends ImageButton {
    public interface OnPressListener {
        public void onPressed(View view);
        public void onReleased(View view);
    }
    
    private OnPressListener pressListener;

    public ShowAllChangesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pressListener =  null;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves and cancels reach neither the listener nor super, so a cancelled touch produces no
        // onReleased.
        final int action = event.getActionMasked();
        
        if(isEnabled()) {
            switch(action) {
                case MotionEvent.ACTION_DOWN: {
                    if(pressListener != null) {
                        pressListener.onPressed(this);
                    }
                    super.onTouchEvent(event);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if(pressListener != null) {
                        pressListener.onReleased(this);
                    }
                    super.onTouchEvent(event);
                    break;
                }
            }
        }
        
        // Returns true even when disabled, so the view keeps receiving the rest of each touch
        // stream.
        return true;
        
    }
    
    public void setOnPressListener(OnPressListener listener) {
        this.pressListener = listener;
    }
    
    
}
