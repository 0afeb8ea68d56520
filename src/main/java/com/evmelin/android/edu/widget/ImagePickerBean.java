package com.evmelin.android.edu.widget;

/**
 * One album of the image picker: its folder name, how many images it holds and the path of the
 * image shown for it.
 */
public class ImagePickerBean {
    /**
     * The folder name shown as the album label.
     */
    private String path;
    private int count;
    /**
     * An image file decoded by ImagePickerItemAdapter.thumbnail. If it is unreadable, the cell
     * shows no picture.
     */
    private String thumbnail;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
