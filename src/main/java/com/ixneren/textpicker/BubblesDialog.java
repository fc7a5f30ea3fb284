/*
 * Shows every bubble shape from TextBubbles as a tile in a grid and hands the tapped shape's id to
 * the listener before the dialog closes. Each tile is drawn on demand into a new square bitmap.
 * The listener is optional: with none set, taps still close the dialog and both callbacks are
 * skipped. Because a tap calls dismiss(), the listener hears onBubbleSelected and then
 * onDialogDismissed.
 */
package com.ixneren.textpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.textrendering.TextBubbles;

/**
 * Grid of the TextBubbles shapes drawn in their own colors. Bubble 0, drawn as a cross, stands for
 * no bubble. A tap reports the bubble id and closes the dialog.
 */
public class BubblesDialog extends DialogFragment {

  public interface BubblesDialogListener {
    void onBubbleSelected(int bubbleId);

    void onDialogDismissed();
  }

  /**
   * Kept only in this field and set through the setter, so a host that gets a recreated dialog
   * must set it again.
   */
  private BubblesDialogListener listener;

  public void setBubblesDialogListener(BubblesDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final TextBubbles textBubbles = new TextBubbles();
    final int[] bubbleIds = textBubbles.getBubbleIds();
    // One size, 64 dp in pixels, serves as both the column width and each tile's bitmap side, so
    // AUTO_FIT fits as many columns as the dialog's width allows.
    final int size = (int) UnitsHelper.dpToPx(getActivity(), 64);

    GridView grid = new GridView(getActivity());
    grid.setColumnWidth(size);
    grid.setNumColumns(GridView.AUTO_FIT);
    grid.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return bubbleIds.length;
      }

      @Override
      public Object getItem(int position) {
        // Both the item and its id are the bubble id, not the position.
        return bubbleIds[position];
      }

      @Override
      public long getItemId(int position) {
        return bubbleIds[position];
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when the grid passes one, so only a new view needs layout
        // params; the bitmap is still drawn again on each call.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
          imageView = new ImageView(getActivity());
          imageView.setLayoutParams(new GridView.LayoutParams(size, size));
        }
        // Transparent colors draw each bubble with its own fill and stroke.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        textBubbles.getBubble(bubbleIds[position]).drawBubble(bitmap, Color.TRANSPARENT, Color.TRANSPARENT, 1f, false);
        imageView.setImageBitmap(bitmap);
        return imageView;
      }
    });
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
          listener.onBubbleSelected(bubbleIds[position]);
        }
        // dismiss() leads to onDismiss below, so a selection is followed by onDialogDismissed as
        // well.
        dismiss();
      }
    });

    return new AlertDialog.Builder(getActivity()).setView(grid).create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Runs on every close, whether by a tap or by cancelling, so the host gets onDialogDismissed
    // in both cases.
    super.onDismiss(dialog);
    if (listener != null) {
      listener.onDialogDismissed();
    }
  }
}
