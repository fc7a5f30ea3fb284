package com.ixneren.slideshow;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * When the progress view has collapsed, it is hidden and the share area slides up from the render
 * dialog's offset into place.
 */
class EditorFragment$30$2 implements Animation.AnimationListener {
    EditorFragment$30$2(final EditorFragment$30 outer, final View view, final ViewGroup group) {
        this.task = outer;
        this.view = view;
        this.group = group;

    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        view.setVisibility(View.GONE);
        // The render dialog may be gone when the animation ends; then only the hide is done.
        if (task.fragment.renderDialog == null) {
            return;
        }
        final TranslateAnimation translate = new TranslateAnimation(0, 0, task.fragment.renderDialog.getShareAreaOffset(), 0);
        translate.setDuration(180);
        translate.setInterpolator(EditorFragment.decelerateInterpolator);
        group.startAnimation(translate);
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    final EditorFragment$30 task;

    final View view;

    final ViewGroup group;
}
