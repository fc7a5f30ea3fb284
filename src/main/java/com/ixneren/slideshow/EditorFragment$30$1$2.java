package com.ixneren.slideshow;

import android.content.DialogInterface;
import android.widget.CheckBox;

class EditorFragment$30$1$2 implements DialogInterface.OnDismissListener {
    EditorFragment$30$1$2(final EditorFragment$30$1 outer, final Prefs prefs, final CheckBox box) {
        this.outer = outer;
        this.prefs = prefs;
        this.box = box;

    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // A checked box (its default state) turns this upsell off for later shares.
        prefs.setShowGetUpsell(!box.isChecked());
        prefs.saveAsync();
        // Sharing resumes only after the dialog closes, however it was dismissed.
        outer.task.startShareActivity(outer.shareIntent);
    }

    final EditorFragment$30$1 outer;

    final Prefs prefs;

    final CheckBox box;
}
