/*
 * Shows a vertical list of rows of mixed types. Each RowData names its row type; the adapter turns
 * that into a view type, creates a holder through RowTypes and that type's creator, then has the
 * row bind its own data. After binding, the adapter applies the grid's top and bottom padding and
 * the row's top margin, and calls the row's bind listener last.
 */
package com.ixneren.common.android.gallerygrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * setRow or setRows can be called anytime to replace the contents and update the view.
 * To have two rows - call setRows with an array of two rows and so on ...
 *
 */
public class ContentGridView extends RecyclerView {

    private RowsAdapter adapter;
    public ContentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new RowsAdapter();
        setUp(context);
    }

    private void setUp(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(adapter);
    }

    public void setRow(RowData newRow) {
        // Clearing first drops every earlier row, so the grid shows only this one.
        adapter.rows.clear();
        adapter.rows.add(newRow);
        adapter.notifyDataSetChanged();
    }

    public void setRows(List<RowData> newRows) {
        adapter.replaceRows(newRows);
    }

    public class RowsAdapter extends RecyclerView.Adapter<RowViewHolder> {

        private List<RowData> rows;

        public RowsAdapter() {
            rows = new ArrayList<RowData>();
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowTypes.getRowType(viewType).getCreator().createHolder(parent);
        }

        public void replaceRows(List<RowData> newRows) {
            rows.clear();
            // Copies the entries, so later changes to the caller's list don't show until
            // replaceRows is called again.
            rows.addAll(newRows);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row type's int lets onCreateViewHolder map back to the same type and its
            // creator, so rows of one type share recycled holders.
            return rows.get(position).getRowType().getType();
        }

        @Override
        public void onBindViewHolder(RowViewHolder holder, int position) {
            RowData rd = rows.get(position);
            rd.bind(holder);

            View vg = holder.itemView;

                int padLeft = vg.getPaddingLeft();
                int padRight = vg.getPaddingRight();
                // These two come from the grid view itself, not from the item. Every row therefore
                // gets the grid's vertical padding while keeping its own horizontal padding.
                int padTop = getPaddingTop();
                int padBottom = getPaddingBottom();
                vg.setPadding(padLeft, padTop, padRight, padBottom);



                ViewGroup.LayoutParams lp = vg.getLayoutParams();
                RecyclerView.LayoutParams blp = (RecyclerView.LayoutParams) lp;
                // Only the top margin comes from the row; the other margins keep their current
                // values.
                blp.setMargins(blp.leftMargin, rd.getMargin(), blp.rightMargin, blp.bottomMargin);

            RowData.OnBindListener obl = rd.getOnBindListener();
            if (obl != null) {
                obl.onBind(holder.itemView);
            }
        }
    }


}
