/*
 * Fills a GridView with album cells built in code and reuses recycled cells. It takes the cell
 * size and the thumbnail loader from ImagePickerItemAdapter, so both grids share one static bitmap
 * cache. The album list is held by reference, so the grid sees changes only after
 * notifyDataSetChanged.
 */
package com.evmelin.android.edu.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Album cells of the image picker: the album's first image above its name and image count.
 */
public class ImagePickerAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ImagePickerBean> albums;
    private GridView gridView;

    public ImagePickerAdapter(Context context, ArrayList<ImagePickerBean> albums, GridView gridView) {
        this.context = context;
        this.albums = albums;
        this.gridView = gridView;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int i) {
        return albums.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LinearLayout cell = (LinearLayout) view;
        // The column width, or 240 px before the grid has laid out its columns.
        int size = ImagePickerItemAdapter.cellSize(gridView);
        // A recycled cell is reused as it is; the code below relies on the image at child 0 and
        // the name at child 1. The image height is set only here, so a reused cell keeps the size
        // it was built with.
        if (cell == null) {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setSingleLine(true);
            cell.addView(name);
        }
        ImagePickerBean album = albums.get(i);
        ((ImageView) cell.getChildAt(0)).setImageBitmap(ImagePickerItemAdapter.thumbnail(album.getThumbnail(), size));
        ((TextView) cell.getChildAt(1)).setText(album.getPath() + " (" + album.getCount() + ")");
        return cell;
    }
}
