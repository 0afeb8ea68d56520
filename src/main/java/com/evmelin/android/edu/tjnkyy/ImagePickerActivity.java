/*
 * Lets the user choose images for upload, either from the device gallery or by taking a photo. A
 * worker thread queries MediaStore for JPEG and PNG files and groups their paths by parent folder
 * name; the Handler then turns that map into one grid tile per folder. Tapping a tile opens
 * ImagePickerGridsActivity with that folder's paths and the allowed count, while the photo button
 * starts the camera with a fresh MediaStore uri kept in takePhotoUri across recreation. Either
 * route ends in onActivityResult, which returns the chosen paths with result code 40 plus the
 * channel and tag echoed from the starting intent.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.evmelin.android.edu.tjnkyy.widget.ImagePickerAdapter;
import com.evmelin.android.edu.tjnkyy.widget.ImagePickerBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class ImagePickerActivity extends Activity {
    /**
     * Handler message meaning the scan finished and imagesHashMap is filled.
     */
    private static final int SCAN_OK = 1;
    /**
     * Request codes that onActivityResult uses to tell the camera result from the folder-picker
     * result.
     */
    private static final int MODE_TAKE_PHOTO = 1;
    private static final int MODE_PICK_PHOTO = 2;
    private static final String BUNDLE_SAVED_PHOTO_URI = "BUNDLE_SAVED_PHOTO_URI";

    private MagicActivity magicActivity;
    private MagicContext magicContext;

    private Uri takePhotoUri;
    /**
     * Keyed by the parent folder's name, not its full path, so two folders sharing a name merge
     * into one tile.
     */
    private HashMap<String, ArrayList<String>> imagesHashMap;
    private Button photoButton, exitButton;
    private ImagePickerAdapter albumAdapter;
    private ArrayList<ImagePickerBean> imageGrids;
    private GridView imagesGridView;
    private Handler scanHandler;
    /**
     * channel and tag are echoed back unchanged; count is the upload limit passed on, 0 when
     * missing or not numeric.
     */
    private String channel = "", tag = "";
    private int count = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_picker);

        // create instance
        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);
        magicContext.appStorage("EDU");

        imagesHashMap = new HashMap<String, ArrayList<String>>();

        // The camera may outlive this instance; its output uri comes back from the saved state.
        if (savedInstanceState != null) {
            takePhotoUri = savedInstanceState.getParcelable(BUNDLE_SAVED_PHOTO_URI);
        }

        imagesGridView = (GridView) findViewById(R.id.imagesGrid);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // The extras are read only when ACTIVITY_CHANNEL is present; otherwise the defaults
            // above stay.
            if (bundle != null && bundle.containsKey("ACTIVITY_CHANNEL")) {
                channel = bundle.getString("ACTIVITY_CHANNEL", "");
                tag = bundle.getString("ACTIVITY_TAG", "");
                try {
                    count = Integer.parseInt(bundle.getString("ACTIVITY_DATA", "0"), 10);
                } catch (Exception e) {
                }
            }
        }

        exitButton = (Button) findViewById(R.id.header_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the exit button returns code 40 without data.
                setResult(40);
                finish();
            }
        });

        photoButton = (Button) findViewById(R.id.header_photoBtn);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isSDMount()) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Inserts an empty MediaStore entry and hands its uri to the camera as
                    // EXTRA_OUTPUT, so the photo is written there and onActivityResult can look up
                    // its file path.
                    ContentValues values = new ContentValues();
                    takePhotoUri = getContentResolver()
                            .insert(MediaStore.Images.Media
                                    .EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
                    startActivityForResult(intent, MODE_TAKE_PHOTO);
                }
            }
        });

        // Runs on the main thread, after the worker has finished writing imagesHashMap, so the
        // grid is built only from a complete scan.
        scanHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                magicActivity.loading();

                switch (msg.what) {
                    case SCAN_OK:
                        genImageGrids();
                        albumAdapter =
                                new ImagePickerAdapter(ImagePickerActivity.this, imageGrids, imagesGridView);
                        imagesGridView.setAdapter(albumAdapter);
                        break;
                }
            }
        };

        // Started after scanHandler exists, since the worker sends its completion message to it.
        scanImages();

        imagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A grid position indexes imageGrids, whose path is the folder-name key into
                // imagesHashMap.
                ArrayList<String> childList =
                        imagesHashMap.get(imageGrids.get(position).getPath());

                Intent intent = new Intent(ImagePickerActivity.this, ImagePickerGridsActivity.class);
                intent.putStringArrayListExtra("ACTIVITY_DATA", childList);
                // The grids activity turns a count of 0 or less into its own default of 3.
                intent.putExtra("ACTIVITY_COUNT", count);
                ImagePickerActivity.this.startActivityForResult(intent, MODE_PICK_PHOTO);
            }
        });
    }

    /**
     * Returns true only when external storage is mounted; otherwise it logs and toasts itself, so
     * callers just skip their work.
     */
    public boolean isSDMount() {
        boolean result = false;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            result = true;
        } else {
            Log.w(Config.APP_LOG_TAG, Environment.getExternalStorageState() + "!=" +
                    Environment.MEDIA_MOUNTED);

            magicActivity.toast(getString(R.string.msg_no_externalstorage), true);
        }

        return result;
    }

    public void scanImages() {
        if (isSDMount()) {
            magicActivity.loading("", getString(R.string.msg_loading_image));

            new Thread(new Runnable() {
                public void run() {
                    Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver contentResolver = ImagePickerActivity.this.getContentResolver();

                    // Sorted newest-modified first, so each folder's list starts with its newest
                    // image.
                    Cursor cursor =
                            contentResolver.query(imageUri, null,
                                    MediaStore.Images.Media.MIME_TYPE + "=? or " +
                                            MediaStore.Images.Media.MIME_TYPE + "=?",
                                    new String[]{"image/jpeg", "image/png"},
                                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                    while (cursor.moveToNext()) {
                        String path = cursor.
                                getString(cursor.
                                        getColumnIndex(MediaStore.Images.Media.DATA));

                        File parentFile = new File(path).getParentFile();
                        String parentName = parentFile.getName();

                        // A folder's first path is stored without checks; later ones only if they
                        // end in .JPG, .JPEG or .PNG in any case, e.g. "a.jpeg" passes as
                        // "A.JPEG".
                        if (!imagesHashMap.containsKey(parentName)) {
                            ArrayList<String> chileList = new ArrayList<String>();
                            chileList.add(path);
                            imagesHashMap.put(parentName, chileList);
                        } else {
                            if (!TextUtils.isEmpty(path)) {
                                String upperPath = path.toUpperCase();

                                if (upperPath.endsWith(".JPG") ||
                                        upperPath.endsWith(".JPEG") ||
                                        upperPath.endsWith(".PNG")) {

                                    imagesHashMap.get(parentName).add(path);
                                }
                            }
                        }
                    }

                    cursor.close();

                    // Sent only after the cursor is fully read and closed.
                    scanHandler.sendEmptyMessage(SCAN_OK);
                }
            }).start();
        }
    }

    /**
     * Builds one tile per folder with its name, image count and first (newest) path as thumbnail;
     * tile order follows HashMap iteration, not date.
     */
    private void genImageGrids() {
        imageGrids = new ArrayList<ImagePickerBean>();

        if (imagesHashMap.size() != 0) {
            for (String key : imagesHashMap.keySet()) {
                ImagePickerBean item = new ImagePickerBean();
                ArrayList<String> images = imagesHashMap.get(key);

                item.setPath(key);
                item.setCount(images.size());
                // Every list is created holding one path, so get(0) always has an element.
                item.setThumbnail(images.get(0));

                imageGrids.add(item);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through without closing the picker.
        if (resultCode == RESULT_OK) {
            ArrayList<String> images = new ArrayList<String>();
            if (requestCode == MODE_TAKE_PHOTO) {
                String[] pro = {MediaStore.Images.Media.DATA};
                // Looks up the file path of the MediaStore entry the camera wrote to, using the
                // uri kept since the photo button was tapped.
                CursorLoader loader = new CursorLoader(getApplicationContext(),
                        takePhotoUri, pro, null, null, null);
                Cursor cursor = loader.loadInBackground();
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndexOrThrow(pro[0]);
                    cursor.moveToFirst();
                    images.add(cursor.getString(columnIndex));
                    cursor.close();
                }
            } else if (requestCode == MODE_PICK_PHOTO) {
                // Paths chosen in ImagePickerGridsActivity, already limited to the allowed count.
                images = data.getStringArrayListExtra("ACTIVITY_DATA");
            }

            Log.v(Config.APP_LOG_TAG, "[ImagePickerActivity]onActivityResult : " + images.toString());
            // Only a non-empty list returns to the caller and closes the picker; otherwise the
            // picker stays open.
            if (images != null && images.size() > 0) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("ACTIVITY_DATA", images);
                intent.putExtra("ACTIVITY_CHANNEL", channel);
                intent.putExtra("ACTIVITY_TAG", tag);
                this.setResult(40, intent);
                this.finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads back, so a recreated instance still knows where the
        // camera wrote.
        outState.putParcelable(BUNDLE_SAVED_PHOTO_URI, takePhotoUri);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
