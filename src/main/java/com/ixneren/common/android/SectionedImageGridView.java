/*
 * Lays out items as a list whose rows are one header, section titles, or rows of equally sized
 * image cells. buildRows groups consecutive items by section name and splits each group into rows
 * with as many items as there are columns. onSizeChanged derives the column count and cell size
 * from the width and rebuilds; setImages rebuilds only once the view has a width. The inner
 * GridAdapter turns each row record into a view by asking the caller's ViewAdapter, which must be
 * set before rows are drawn. Taps on section titles and on image cells reach OnImageClickListener
 * by separate paths.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SectionedImageGridView extends ListView implements AdapterView.OnItemClickListener {

  public interface WithSection {
    String getSectionName();
  }
  
  public interface OnImageClickListener {
    void onSectionItemClick(WithSection item);
    void onImageViewClick(WithSection item, View view);
  }
  
  public interface ViewAdapter {
    View getImageView(int position, View recycledView, View parent);  
    View getSectionView(int position, View recycledView);
    View getHeaderView(View recycledView);
  }
  
  /**
   * One run of consecutive items sharing a section name. startIndex and count index into items,
   * and firstRow is the row of the section's title.
   */
  static class SectionInfo {
    String name;
    int startIndex;
    int count;
    int firstRow;    
    public SectionInfo(String name, int startIndex) {
      this.name = name;
      this.startIndex = startIndex;
    }
  }
  
  /**
   * type is 0 for the header, 1 for a section title and 2 for images. For image rows, start is the
   * first item and count the number of filled cells; a title row's start is its section's first
   * item.
   */
  static class GridRowInfo {
    int type;
    int start;
    int count;
    public GridRowInfo(int type, int start, int count) {
      this.type  = type;
      this.start = start;
      this.count = count;
    }
  }
  
  public List<WithSection> items = new ArrayList<>();
  public List<SectionInfo> sections = new ArrayList<>();
  public List<GridRowInfo> rows = new ArrayList<>();
  
  private int columns = 1;
  /**
   * Target cell width in pixels. The actual imageSize is recomputed from the view width in
   * onSizeChanged.
   */
  private int preferredImageSize = 140;
  private int imageSize = 140;
  private GridAdapter adapter = new GridAdapter();
  private OnImageClickListener imageClickListener;
  private ViewAdapter viewAdapter;
  
  public SectionedImageGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  private void buildRows() {
    sections.clear();
    String lastSection = null;
    SectionInfo lastSectionInfo = null;
    int lastSectionPosition = -1;
    
    // A new section starts only when a non-null name differs from the current one, so a null name
    // joins the section before it. For example, names A,A,B,null,B give section A at 0 with 2
    // items and section B at 2 with 3 items. A name that reappears after a different name opens a
    // second section.
    for (int i=0; i<items.size(); i++) {
      WithSection item = items.get(i);
      String currentSection = item.getSectionName();
      if (lastSectionInfo == null) {
        lastSection = currentSection;
        lastSectionInfo = new SectionInfo(lastSection, i);
        sections.add(lastSectionInfo);
        lastSectionPosition = i;
      } else if (currentSection != null && !currentSection.equals(lastSection)) {
        lastSectionInfo.count = i - lastSectionPosition;
        lastSectionPosition = i;
        lastSection = currentSection;
        lastSectionInfo = new SectionInfo(lastSection, i);
        sections.add(lastSectionInfo);
      }
    }
    // The last section's count runs to the end of the list. With no items there is no section, and
    // only the header row is built.
    if (lastSectionInfo != null) {
      lastSectionInfo.count = items.size() - lastSectionPosition;
    }
    
    rows.clear();
    
    //header row
    rows.add(new GridRowInfo(0, 0, 0));
    
    for (SectionInfo sectionInfo : sections) {
      // Sections with a null name get no title row and keep firstRow at 0. An empty name still
      // gets a title row.
      if (sectionInfo.name != null) {
        sectionInfo.firstRow = rows.size();
        rows.add(new GridRowInfo(1, sectionInfo.startIndex, 0));
      }
      int remainingItemsForSection = sectionInfo.count;
      int currentIndex = sectionInfo.startIndex;
      // Full rows come first, then one partial row. For example, 7 items with 3 columns starting
      // at 0 give rows starting at 0, 3 and 6 that hold 3, 3 and 1 items.
      while (remainingItemsForSection >= columns) {
        rows.add(new GridRowInfo(2, currentIndex, columns));
        currentIndex += columns;
        remainingItemsForSection -= columns;
      }
      if (remainingItemsForSection > 0) {
        rows.add(new GridRowInfo(2, currentIndex, remainingItemsForSection));
      }
    }
    
    adapter.notifyDataSetChanged();
  }
  
  private void setup(Context context) {
    setDivider(null);
    setAdapter(adapter);
    setOnItemClickListener(this);
  }
  
  public WithSection getItemAt(int index) {
    return items.get(index);
  }

  public int getImageSize() {
    return imageSize;
  }
  
  /**
   * Counts only sections with non-empty names, the same ones getSectionNames returns.
   */
  public int getNumberOfSections() {
    int n = 0;
    for (SectionInfo sectionInfo : sections) {
      if (sectionInfo.name != null && sectionInfo.name.length() > 0) {
        n++;
      }
    }
    return n;
  }
  
  public List<String> getSectionNames() {
    List<String> sectionNames = new ArrayList<>();
    
    for (SectionInfo sectionInfo : sections) {
      if (sectionInfo.name != null && sectionInfo.name.length() > 0) {
        sectionNames.add(sectionInfo.name);
      }
    }
    return sectionNames;
  }
  
  @SuppressLint("NewApi")
  public void scrollToSection(String sectionName) {
    int position = -1;
    
    for (SectionInfo si : sections) {
      if (si.name != null && si.name.equals(sectionName)) {
        position = si.firstRow;
        break;
      }
    }
    
    if (position >= 0) {
      // A target more than 24 rows from the first visible row is jumped to directly. Nearer
      // targets are smooth-scrolled, aligned to the top on API 11 and later.
      if (Math.abs(getFirstVisiblePosition() - position) > 24) {
        setSelection(position);
      } else {
        if (Build.VERSION.SDK_INT >= 11) {
          smoothScrollToPositionFromTop(position, 0);
        } else {
          smoothScrollToPosition(position);
        }
      }
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
    // List header views come before the adapter rows, so their count is subtracted to index rows.
    // Only section title rows are handled here and report the section's first item; image cells
    // take their own clicks through cellClickListener.
    GridRowInfo row = rows.get(position - getHeaderViewsCount());
    
    if (row.type == 1 && imageClickListener != null) {
      WithSection item = items.get(row.start);
      imageClickListener.onSectionItemClick(item);
    }    
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    if (w == 0) {
      return;
    }
    
    if (w != oldw) {
      // For example, a width of 1080 with preferred size 140 gives round(7.71) = 8 columns of 135.
      // max keeps one column when the width is under half the preferred size. Height-only changes
      // do not rebuild, and setPreferredImageSize takes effect on the next width change.
      columns = Math.max(1, Math.round((float)w / preferredImageSize));
      imageSize = w/columns;
      buildRows();
    }
  }
  
  public void setImages(List<? extends WithSection> items) {
    this.items.clear();
    this.items.addAll(items);
    // Before the first layout the width is 0, and the rows are then built by onSizeChanged.
    if (getWidth() > 0) {
      buildRows();
    } 
  }
  
  public void setOnImageClickListener(OnImageClickListener imageClickListener) {
    this.imageClickListener = imageClickListener;
  }
  
  public void setPreferredImageSize(int preferredImageSize) {
    this.preferredImageSize = preferredImageSize;
  }
  
  public void setViewAdapter(ViewAdapter viewAdapter) {
    this.viewAdapter = viewAdapter;
  }
  
  private class GridAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return rows.size();
    }

    @Override
    public Object getItem(int arg0) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public int getItemViewType(int position) {
      return rows.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
      // Row types 0 to 2 must stay below this count for the list to recycle views by type.
      return 3; //header, section, grid
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
      int type = rows.get(position).type;
      switch (type) {
      case 0: return buildHeaderView(recycledView);
      case 1: return buildSectionView(position, recycledView);
      case 2: return buildRowView(position, recycledView);
      default:return null;
      }
    }
    
    private View buildHeaderView(View recycledView) {
      return viewAdapter.getHeaderView(recycledView);
    }
    
    private View buildSectionView(int position, View recycledView) {
      GridRowInfo row = rows.get(position);
      int pos = row.start;
      
      return viewAdapter.getSectionView(pos, recycledView);
    }
    private View buildRowView(int position, View recycledView) {
      LinearLayout ll = (LinearLayout)recycledView;
      
      // A recycled row built for a different column count or image size is discarded, since its
      // cells were sized for those.
      if (ll != null) {
        if (ll.getChildCount() == columns && ll.getLayoutParams().height == imageSize) {
          // all is good, reuse
        } else {
          // fix num columns
          ll.removeAllViews();
          ll = null;
        }
      }
      
      if (ll == null) {
        ll = new LinearLayout(getContext());
        ll.setLayoutParams(new AbsListView.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, imageSize));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        
        for (int i=0; i<columns; i++) {
          FrameLayout cell = new FrameLayout(getContext());
          ll.addView(cell, new LinearLayout.LayoutParams(imageSize, imageSize));
          cell.setOnClickListener(cellClickListener);          
        }
      }
      
      GridRowInfo row = rows.get(position);
      int pos = row.start;
      
      // Cells past row.count are hidden and get a null tag, so taps on the empty cells of a
      // partial last row do nothing.
      for (int i=0; i<columns; i++) {
        FrameLayout cell = (FrameLayout)ll.getChildAt(i);
        
        if (i < row.count) {
          WithSection wi = items.get(pos+i);
          // The tag carries the item to cellClickListener.
          cell.setTag(wi);
          cell.setVisibility(View.VISIBLE);
          
          View recycledImageView = cell.getChildAt(0);          
          View imageView = viewAdapter.getImageView(pos+i, recycledImageView, cell); 
          // The ViewAdapter may return the recycled image view. Only a different view replaces the
          // cell's content.
          if (imageView != recycledImageView) {
            cell.removeAllViews();
            cell.addView(imageView);
          }
        } else {
          cell.setTag(null);
          cell.setVisibility(View.GONE);
        }
      }

      return ll;
    }
    
  }
  
  private View.OnClickListener cellClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (imageClickListener == null) {
        return;
      }
      
      // Hidden cells have a null tag and are ignored. The listener receives the cell's first
      // child, which is its image view.
      WithSection wi = (WithSection)v.getTag();
      if (wi != null) {
        ViewGroup fl = (ViewGroup)v;
        imageClickListener.onImageViewClick(wi, fl.getChildAt(0));
      }
    }
  };
}
