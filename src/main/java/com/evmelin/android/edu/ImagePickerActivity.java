/*
 * Lets the user choose images to upload, either by taking a new photo or by browsing folders of
 * existing JPEG and PNG images, and returns their file paths together with the channel and tag it
 * was started with. onCreate reads the extras, wires the buttons and starts scanImages. The scan's
 * background thread groups MediaStore paths by parent folder name into imagesHashMap, then
 * messages scanHandler on the main thread, which builds one ImagePickerBean per folder through
 * genImageGrids and shows them in the grid. Tapping a folder opens ImagePickerGridsActivity, and
 * onActivityResult gathers paths from either source and finishes.
 */
package com.evmelin.android.edu;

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
import android.widget.ImageButton;

import com.evmelin.android.edu.widget.ImagePickerAdapter;
import com.evmelin.android.edu.widget.ImagePickerBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

/**
 * 显示手机相册
 */
public class ImagePickerActivity extends Activity {

    /**
     * Cap on the paths handed to the folder view: onItemClick trims a folder's list to this many,
     * and ImagePickerGridsActivity warns when its list reaches it.
     */
    public static final int MAX_PHOTO_PRE_ALBUM = 1024;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so camera
     * results can be told apart from folder picks.
     */
    private static final int MODE_TAKE_PHOTO = 1;
    private static final int MODE_PICK_PHOTO = 2;

    private MagicActivity magicActivity;
    private MagicContext magicContext;

    private String channel = "";
    private String tag = "";
    /**
     * Upper limit on how many images may be chosen, parsed from the ACTIVITY_DATA extra. It stays
     * 0 when the extra is missing or is not a decimal number, and the folder view then falls back
     * to its own default.
     */
    private int count = 0;

    private ArrayList<ImagePickerBean> imageGrids;

    private final static int SCAN_OK = 1;
    /**
     * Maps a folder name to its image paths, newest-modified first; filled by the scan thread and
     * read by genImageGrids and the grid click handler.
     */
    private HashMap<String, ArrayList<String>> imagesHashMap;

    private ImageButton exitButton;
    private Button photoButton;
    private ImagePickerAdapter albumAdapter;
    private GridView imagesGridView;

    /**
     * MediaStore row created before the camera is launched; onActivityResult reads the saved
     * file's path back from it.
     */
    private Uri takePhotoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker);

        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);
        magicContext.appStorage("EDU");

        imagesHashMap = new HashMap<>();
        imagesGridView = (GridView) findViewById(R.id.imagesGrid);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if ((extras != null) && extras.containsKey("ACTIVITY_CHANNEL")) {
                channel = extras.getString("ACTIVITY_CHANNEL", "");
                tag = extras.getString("ACTIVITY_TAG", "");
                try {
                    // Example: ACTIVITY_DATA "9" gives a count of 9, while "abc" throws, the empty
                    // catch swallows it and count keeps 0.
                    count = Integer.parseInt(extras.getString("ACTIVITY_DATA", "0"), 10);
                } catch (Exception e) {
                }
            }
        }

        exitButton = (ImageButton) findViewById(R.id.header_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the same result code as a successful pick but sends no data intent, so no
                // ACTIVITY_DATA list comes back.
                setResult(HelperBase.RESULT_BACK_FROM_IMAGEPICKER_ACTIVITY);
                finish();
            }
        });

        // 拍照
        photoButton = (Button) findViewById(R.id.header_photoBtn);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSDMount()) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ContentValues values = new ContentValues();
                    // Inserting an empty row gives a content URI that the camera app writes the
                    // photo into through EXTRA_OUTPUT.
                    takePhotoUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
                    startActivityForResult(intent, MODE_TAKE_PHOTO);
                }
            }
        });

        // Assigned before scanImages runs, because the scan thread sends SCAN_OK to this handler
        // when it finishes. The handler is created on the main thread, so handleMessage runs there
        // and can update the grid.
        scanHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Called with no arguments once the scan ends, pairing with the loading(...) call
                // made when scanImages began.
                magicActivity.loading();

                if (msg.what == SCAN_OK) {
                    genImageGrids();
                    albumAdapter = new ImagePickerAdapter(ImagePickerActivity.this,
                            imageGrids, imagesGridView);
                    imagesGridView.setAdapter(albumAdapter);
                }
            }
        };
        scanImages();

        imagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes imageGrids, whose order follows the key iteration of
                // imagesHashMap. The bean's path is the folder name that serves as the map key.
                ArrayList<String> imageList = imagesHashMap.get(imageGrids.get(i).getPath());

                // 限制每个相册的图片总数量
                if (imageList.size() > MAX_PHOTO_PRE_ALBUM) {
                    // Clears the tail of the map's own list, so the trim persists. For example, a
                    // folder of 1500 paths keeps entries 0 to 1023, the 1024 newest.
                    imageList.subList(MAX_PHOTO_PRE_ALBUM, imageList.size()).clear();
                }

                Intent intent = new Intent(ImagePickerActivity.this,
                        ImagePickerGridsActivity.class);
                intent.putStringArrayListExtra("ACTIVITY_DATA", imageList);
                intent.putExtra("ACTIVITY_COUNT", count);
                startActivityForResult(intent, MODE_PICK_PHOTO);
            }
        });
    }

    /**
     * 扫描SDcard中的图片
     */
    private Handler scanHandler;

    /**
     * Gates both the camera and the scan. When storage is not mounted it logs the actual state and
     * shows a toast, and callers simply skip their work.
     */
    public boolean isSDMount() {
        boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (!isMounted) {
            Log.w(Config.APP_LOG_TAG,
                    Environment.getExternalStorageState() + "!=" + Environment.MEDIA_MOUNTED);
            magicActivity.toast(getString(R.string.msg_no_externalstorage), true);
        }

        return isMounted;
    }

    public void scanImages() {
        if (isSDMount()) {
            magicActivity.loading("", getString(R.string.msg_loading_image));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 获取到媒体文件的数据库
                    Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver cr = getContentResolver();
                    // Selects only JPEG and PNG rows, newest modification first, so the first path
                    // in each folder's list is its most recent image.
                    Cursor cursor = cr.query(imageUri, null,
                            MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=?",
                            new String[] { "image/jpeg", "image/png" },
                            MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                    // 从媒体数据库中把数据全部加载到hashmap
                    while (cursor.moveToNext()) {
                        //获取当前图片的路径和名称
                        String path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                        // Groups by the name of the containing folder; for example,
                        // .../DCIM/Camera/a.jpg goes under Camera.
                        String parentName = new File(path).getParentFile().getName();

                        //根据父路径名将图片放入到imagesHashMap中
                        if (!imagesHashMap.containsKey(parentName)) {
                            ArrayList<String> imageList = new ArrayList<>();
                            imageList.add(path);
                            imagesHashMap.put(parentName, imageList);
                        } else {
                            // Paths after a folder's first are added only when they are non-empty
                            // and end in .jpg, .jpeg or .png in any letter case; all others are
                            // skipped by continue.
                            if (!TextUtils.isEmpty(path)) {
                                String upperPath = path.toUpperCase();
                                if (!(upperPath.endsWith(".JPG") || upperPath.endsWith(".JPEG") || upperPath
                                        .endsWith(".PNG"))) {
                                    continue;
                                }
                                imagesHashMap.get(parentName).add(path);
                            }
                        }
                    }

                    cursor.close();
                    // Sent only after the cursor is exhausted, so the handler sees the full map.
                    scanHandler.sendEmptyMessage(SCAN_OK);
                }
            }).start();
        }
    }

    /**
     *  根据加载到hashmap中的数据生成相册列表
     */
    private void genImageGrids() {

        imageGrids = new ArrayList<>();
        // Leaves an empty list when nothing was scanned, so the adapter gets an empty grid rather
        // than null.
        if ((imagesHashMap == null) || (imagesHashMap.size() == 0)) {
            return;
        }

        Iterator<String> it = imagesHashMap.keySet().iterator();
        while (it.hasNext()) {
            ImagePickerBean imageBean = new ImagePickerBean();
            String key = it.next();
            ArrayList<String> imageList = imagesHashMap.get(key);

            imageBean.setPath(key);
            imageBean.setCount(imageList.size());
            // The first list entry, the most recently modified image, becomes the folder
            // thumbnail. Each list has at least one entry, because a key is only added together
            // with its first path.
            imageBean.setThumbnail(imageList.get(0));
            imageGrids.add(imageBean);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> imgList = new ArrayList<>();

            if (requestCode == MODE_TAKE_PHOTO) {
                String[] imageColumn = {MediaStore.Images.Media.DATA};

                CursorLoader loader = new CursorLoader(getApplicationContext(), takePhotoUri,
                        imageColumn, null, null, null);
                // Runs the query on the calling thread; the DATA column holds the file path the
                // camera wrote to.
                Cursor imageCursor = loader.loadInBackground();

                if (imageCursor != null) {
                    int dataColumn = imageCursor.getColumnIndexOrThrow(imageColumn[0]);
                    imageCursor.moveToFirst();
                    imgList.add(imageCursor.getString(dataColumn));
                    imageCursor.close();
                }
            } else if (requestCode == MODE_PICK_PHOTO) {
                // Paths chosen in ImagePickerGridsActivity, which returns RESULT_OK only from its
                // confirm button.
                imgList = data.getStringArrayListExtra("ACTIVITY_DATA");
            }

            Log.v(Config.APP_LOG_TAG, "[ImagePickerActivity]onActivityResult : " + imgList.toString());

            // With an empty list the picker stays open. Otherwise the paths go back with the
            // channel and tag received in onCreate.
            if ((imgList != null) && (imgList.size() > 0)) {

                Intent uploadIntent = new Intent();

                uploadIntent.putStringArrayListExtra("ACTIVITY_DATA", imgList);
                uploadIntent.putExtra("ACTIVITY_CHANNEL", channel);
                uploadIntent.putExtra("ACTIVITY_TAG", tag);
                setResult(HelperBase.RESULT_BACK_FROM_IMAGEPICKER_ACTIVITY, uploadIntent);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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
