/*
 * Shows one album's image paths as thumbnails in a GridView and installs the grid's tap listener
 * in the constructor. Taps toggle positions in a list kept in tap order, and each selected cell
 * shows its 1-based place in that list. Thumbnails are decoded with power-of-two sampling and kept
 * in a static LRU cache keyed by path, which every instance and ImagePickerAdapter share.
 */
package com.evmelin.android.edu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of one album's images; a tap selects or deselects an image, and a selected cell shows
 * its place in the selection.
 */
public class ImagePickerItemAdapter extends BaseAdapter {
    /**
     * The budget is one eighth of the maximum heap in bytes, and sizeOf also counts bytes, so the
     * units match. Example: a 256 MB heap gives 32 MB.
     */
    private static final LruCache<String, Bitmap> thumbnails =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private Context context;
    private ArrayList<String> images;
    private GridView gridView;
    private List<Integer> selectItems = new ArrayList<>();

    public ImagePickerItemAdapter(Context context, ArrayList<String> images, GridView gridView) {
        this.context = context;
        this.images = images;
        this.gridView = gridView;
        // This replaces any click listener already set on the grid.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Integer.valueOf makes this a remove by value, not by index. Example: the
                // selection [3, 7] becomes [7] on tapping 3, then [7, 5] on tapping 5.
                if (!selectItems.remove(Integer.valueOf(i))) {
                    selectItems.add(i);
                }
                // Every cell is redrawn, so the numbers after a removed selection shift down.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Positions in images, in the order they were selected.
     */
    public List<Integer> getSelectItems() {
        return selectItems;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int i) {
        return images.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FrameLayout cell = (FrameLayout) view;
        int size = cellSize(gridView);
        if (cell == null) {
            cell = new FrameLayout(context);
            // The parent is a GridView, so AbsListView params are needed; a height of size makes
            // the cell square when the columns are that wide.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView mark = new TextView(context);
            mark.setGravity(Gravity.TOP | Gravity.RIGHT);
            mark.setPadding(0, 4, 8, 0);
            mark.setTextColor(Color.WHITE);
            mark.setBackgroundColor(0x80008000);
            cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ((ImageView) cell.getChildAt(0)).setImageBitmap(thumbnail(images.get(i), size));
        // -1 for an unselected position hides the mark; the first selected position shows "1".
        int selected = selectItems.indexOf(i);
        TextView mark = (TextView) cell.getChildAt(1);
        mark.setVisibility(selected < 0 ? View.GONE : View.VISIBLE);
        mark.setText(String.valueOf(selected + 1));
        return cell;
    }

    static int cellSize(GridView gridView) {
        // 240 px stands in until the grid has measured its columns.
        return gridView.getColumnWidth() > 0 ? gridView.getColumnWidth() : 240;
    }

    /**
     * The image at path scaled down by powers of two to about size pixels; null if it cannot be read.
     */
    static Bitmap thumbnail(String path, int size) {
        // The cache key is only the path, so a later call with another size gets the bitmap
        // decoded first.
        Bitmap bitmap = thumbnails.get(path);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A decode of the bounds only: it returns no bitmap and fills outWidth and outHeight.
            // An unreadable file makes the loop stop at 1, and the second decode returns null.
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Halves while both sides stay at least size. Example: 4000x3000 with size 240 stops
            // at 8, giving 500x375, because 16 would give a height of 187.
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                // A failed decode is not cached, so it is tried again next time.
                thumbnails.put(path, bitmap);
            }
        }
        return bitmap;
    }
}
