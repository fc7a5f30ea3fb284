/*
 * Lays out one grid row of equal-width cells and fills each cell from an Item. ItemsRowData keeps
 * one Item slot per column. bind clears the holder's container, inflates each item's layout (or
 * adds a bare View for an empty slot), then sizes and spaces the cells. A second pass calls each
 * item's bindView. Each Item subclass calls super.bindView first, so listeners are applied before
 * the image, badge, check mark, icon, text or colour that the subclass adds.
 */
package com.ixneren.common.android.gallerygrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.image.ImageViewDownloader;

import java.io.File;
import java.net.URL;

public class ItemsRowData extends RowData{
	public static class Item {
		private int layoutResId;
		private View.OnClickListener onClickListener = null;
		private View.OnLongClickListener onLongClickListener = null;
		
		public Item(int layoutResId) {
			this.layoutResId = layoutResId;
		}
		
		/**
		 * The listeners are set before setClickable because Android's setOnClickListener marks a
		 * view clickable. The final call leaves a cell with no click listener non-clickable,
		 * whatever its layout or the listener calls set.
		 */
		protected void bindView(View view) {
			view.setOnClickListener(onClickListener);
			view.setOnLongClickListener(onLongClickListener);
			view.setClickable(onClickListener != null);
		}
		
		public void setOnClickListener(View.OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
		}
		
		/**
		 * @see {@link View#setOnLongClickListener(View.OnLongClickListener)} for the expectation of the returned value.
		 */
		public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
			this.onLongClickListener = onLongClickListener;
		}
	}
	
	public static class Image extends Item {
		private int rotation;
		private int imageResource;
		private Bitmap bitmap;
		private File file;
		private URL url;
		private int badgeResource;
		private long imageId;
		private ImageViewDownloader downloader;
		
		/**
		 * This constructor sets only the file and the downloader. If the file is missing at bind
		 * time, every other source is still empty, so bindView falls through to drawable a.
		 */
		protected Image(int layout, ImageViewDownloader downloader, String fileName) {
			super(layout);
			this.downloader = downloader;
			this.file = new File(fileName);
		}
		
		protected Image(int layout, int imageResource) {
			super(layout);
			this.imageResource = imageResource;
		}
		
		protected Image(int layout, Bitmap bitmap) {
			super(layout);
			this.bitmap = bitmap;
		}
		
		@Override
		protected void bindView(View view) {
			super.bindView(view);
			ImageView iv = (ImageView)view.findViewById(R.id.j);
			if (file != null && file.exists()) {
				downloader.invalidateCache();
				downloader.loadFile(file.getAbsolutePath(),
						iv);
			} else if (imageId != 0) {
				downloader.loadById(imageId, iv);
			} else if (imageResource != 0) {
				iv.setImageResource(imageResource);
			} else if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			} else if (url != null) {
				downloader.loadImage(url.toExternalForm(), iv);
			} else {
				iv.setImageResource(R.drawable.a);
			}
			
			iv.setRotation(rotation);
			
			ImageView badgeIv = (ImageView)view.findViewById(R.id.s);
			// The badge view is optional, so layouts without id s skip this block. A badgeResource
			// of 0 hides the badge.
			if (badgeIv != null) {
				if (badgeResource == 0) {
					badgeIv.setVisibility(View.GONE);
				} else {
					badgeIv.setVisibility(View.VISIBLE);
					badgeIv.setImageResource(badgeResource);
				}
			}
		}
		
		public void setBadgeResource(int badgeResource) {
			this.badgeResource = badgeResource;
		}
	}
	
	public static class SelectableImage extends Image {
		private boolean selected;
		private View checkView;

		
		@Override
		protected void bindView(View view) {
			// checkView keeps the view from the latest bind, so setSelected can update it later
			// without a rebind.
			super.bindView(view);
			checkView = view.findViewById(R.id.v);
			checkView.setVisibility(selected ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * Before the first bind, checkView is null and the new state is only stored; the next
		 * bindView applies it.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
			if (checkView != null) {
				checkView.setVisibility(selected ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * All three constructors use layout l. bindView needs an ImageView under id j and a view
		 * under id v in that layout.
		 */
		public SelectableImage(int imageResource, boolean selected) {
			super(R.layout.l, imageResource);
			this.selected = selected;
		}
		
		public SelectableImage(Bitmap bitmap, boolean selected) {
			super(R.layout.l, bitmap);
			this.selected = selected;
		}
		
		public SelectableImage(ImageViewDownloader downloader, String fileName, boolean selected) {
			super(R.layout.l, downloader, fileName);
			this.selected = selected;
		}

		
	}
	
	public static class Button extends Item {
		int iconResource = 0;
		String text = null;
		Integer backgroundColor;

		public Button(int iconResource, String text) {
			super(R.layout.j);
			this.iconResource = iconResource;
			this.text = text;
		}
		@Override
		protected void bindView(View view) {
			// Hidden parts are never set back to VISIBLE. That is enough because ItemsRowData.bind
			// inflates a fresh cell on every bind, so each cell starts from the layout's own
			// visibility.
			super.bindView(view);
			ImageView iv = (ImageView)view.findViewById(R.id.i);
			TextView tv = (TextView)view.findViewById(R.id.w);
			View c = view.findViewById(R.id.c);
			
			if (iconResource == 0) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setImageResource(iconResource);
			}
			
			if (text == null) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(text);
			}
			
			// A null backgroundColor means no colour was set, so the row falls back to the
			// context's default colour from Colors.
			if (backgroundColor != null) {
				c.setBackgroundColor(backgroundColor);
			} else {
				c.setBackgroundColor(Colors.getDefaultColor(view.getContext()));
			}
		}
		
		/**
		 * Once a colour is set it cannot be cleared, so the default colour is never used again for
		 * this button.
		 */
		public void setBackgroundColor(int backgroundColor) {
			this.backgroundColor = backgroundColor;
		}
	}
	
	public static class ImageWithText extends Image {
		private String text;

		public ImageWithText(int imageResource, String text) {
			super(R.layout.k, imageResource);
			
			this.text = text;
		}
		
		@Override
		protected void bindView(View view) {
			super.bindView(view);
			
			TextView tv = (TextView)view.findViewById(R.id.y);
			// Visibility is set on both branches, so the text view shows exactly when text is
			// non-null.
			if (text == null) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	private int spacing = 0;
	private int columns;
	/**
	 * The array length is fixed to columns at construction, so setItem only accepts indices 0 to
	 * columns-1 and throws ArrayIndexOutOfBoundsException otherwise.
	 */
	private Item[] items;
	private View[] views;
	/**
	 * The value -1 means "use the cell width", which makes cells square.
	 */
	private int itemHeight = -1;


	public ItemsRowData(int columns) {
		super(RowTypes.TYPE_ITEMS);
		this.columns = columns;
		items = new Item[columns];
	}
	
	@Override
	public void bind(RowViewHolder holder) {
		ViewGroup viewGroup = ((ItemsRowViewHolder) holder).container;
		
		viewGroup.removeAllViews();
		
		// A fresh array is built on each bind because the container was just emptied, so older
		// cell views must not be bound again.
		views = new View[columns];
		
		// The holder width is the padded width set by RowViewHolderCreator.createHolder. Integer
		// division drops the remainder: 1000 px, spacing 10 and 3 columns give (1000 - 20) / 3 =
		// 326, so 2 px stay unused.
		int targetWidth = holder.getWidth();
		int width = (targetWidth - (spacing * (columns-1))) / columns;

		
		for (int i=0; i<columns; i++) {
			Item item = items[i];
			View view;
			// An empty slot still gets a plain View, so the following columns keep their
			// positions.
			if (item == null) {
				 view = new View(viewGroup.getContext());
			} else {
				int layout = item.layoutResId;
				view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
			}
			views[i] = view;
			viewGroup.addView(view);
			// The parent supplies these params when the view is added, so the cast holds only
			// while the container is a LinearLayout.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			
			lp.width = width;
			if (itemHeight == -1) {
				lp.height = width;
			} else {
				lp.height = itemHeight;
			}
			
			// Only the gaps between cells get a margin, so the cells fill columns × width +
			// (columns - 1) × spacing, which never exceeds targetWidth.
			int startMargin = i == 0 ? 0 : spacing;
			lp.setMargins(startMargin, 0, 0, 0);
		}
		
		// Items are bound only after every cell has been added and sized.
		for (int i=0; i<columns; i++) {
			Item item = items[i];
			if (item != null) {
				item.bindView(views[i]);
			}
		}
	}
	
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	
	public void setItem(int i, Item item) {
		items[i] = item;
	}
	
	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}
	
	/**
	 * Mirrors the width used in bind, starting from the unpadded total width. For example, 1080 px
	 * total, 42 px padding per side, spacing 8 and 4 columns give (1080 - 84 - 24) / 4 = 243.
	 */
	public static int computeItemWidth(Context context,  int totalWidth, int columns, int spacing) {
		int hpx = RowViewHolderCreator.getPaddingPx(context);
		int width = (totalWidth - hpx * 2 - (spacing * (columns-1))) / columns;
		return width;
	}

}
