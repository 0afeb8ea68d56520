/*
 * Shows one image full-screen in a zoomable view and, for parent-role users in album mode, lets
 * them save it to or remove it from an album through POST requests to the main site. onCreate
 * reads the image location and album flag from the intent, builds the base HTTP parameters and
 * header from Config, wires the buttons and starts two worker threads: an album "check" request
 * and the image decode. The workers write shared fields (imageBitmap and the album flags) and hand
 * UI work back through the Handler or runOnUiThread. On exit the result code tells the caller
 * whether an image was removed from the album.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.data.Image;

import java.io.InputStream;
import java.util.HashMap;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;
import net.fennono.android.widgets.ZoomableImageView;

public class ImageActivity extends Activity {
    /**
     * Base request parameters from Config; each album request clones this map, so per-request
     * entries such as src and token never land in the shared copy.
     */
    private HashMap<String, String> httpParam;
    private HashMap<String, String> httpHeader;
    private Config appConfig;
    private MagicActivity magicActivity;
    private MagicContext magicContext;
    private ZoomableImageView imageView;
    private Bitmap imageBitmap;
    private Handler imageHandler;
    private Button albumButton, exitButton;
    private RelativeLayout headerLayout;
    private Authentication auth;
    /**
     * Album state, written by the request thread from server replies; isAlbumChanged becomes true
     * only after a successful remove and selects the exit result code.
     */
    private boolean isImageInAlbum = false, isAlbumOpening = false, isAlbumFull = false, isAlbumChanged = false;
    /**
     * Image location from the intent; when it stays empty no image load is started.
     */
    private String location = "";
    private boolean isAlbumMode = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image);

        // create instance
        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);
        magicContext.appStorage("EDU");

        // Get Bundle from Intent
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            // Get location from bundle
            location = bundle.getString("BUNDLE_IMGVIEW_LOCATION", "");
            // Album mode is on only when the extra is exactly "TRUE"; any other value or a missing
            // extra leaves it off.
            isAlbumMode = bundle.getString("BUNDLE_IMGVIEW_IS_ALBUM", "").equals("TRUE");
        }

        Context context = getApplicationContext();
        appConfig = Config.getInstance(context);
        httpParam = appConfig.makeHttpParams();
        httpHeader = appConfig.makeHttpHeader();
        auth = Authentication.getInstance(context);

        // Header operation div
        albumButton = (Button) findViewById(R.id.header_optionBtn);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at click time so a second tap cannot send another request before the
                // reply; operateAlbum enables it again when it finishes.
                enableAlbumBtn(false);
                if (isImageInAlbum) {
                    operateAlbum("remove", location);
                } else {
                    operateAlbum("save", location);
                }
            }
        });

        headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
        // The album controls and the initial check appear only when the rule flag is set, a token
        // exists, the role string contains the parents role, and album mode was requested.
        if (Config.RULE_SUPPORT_ALBUMFOTO
                && !TextUtils.isEmpty(auth.getToken())
                && auth.getRole().indexOf(getString(R.string.conf_role_parents)) != -1
                && isAlbumMode) {
            headerLayout.setVisibility(View.VISIBLE);

            // Kept disabled until the "check" reply tells whether saving or removing is possible.
            enableAlbumBtn(false);
            operateAlbum("check", location);
        }

        exitButton = (Button) findViewById(R.id.header_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(isAlbumChanged ? HelperBase.RESULT_BACK_FROM_IMAGE_ACTIVITY_CHANGED : HelperBase.RESULT_BACK_FROM_IMAGE_ACTIVITY);
                finish();
            }
        });

        // Handler
        imageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (imageBitmap != null) {
                    imageView.setImageBitmap(imageBitmap);
                }

                magicActivity.loading();
            }
        };

        // init view
        imageView = (ZoomableImageView) findViewById(R.id.image);

        Log.d(Config.APP_LOG_TAG, "location:" + location);
        // Loading is shown and started only for a non-empty location.
        if (!TextUtils.isEmpty(location)) {
            magicActivity.loading("", getString(R.string.msg_loading_image));
            loadImage(location);
        }
    }

    /**
     * Runs one album action on a worker thread against mainSite + "rpc/album/" + action + "/",
     * e.g. action "save" posts to ".../rpc/album/save/", then updates the flags, label, toast and
     * button state.
     */
    private void operateAlbum(final String action, final String src) {
        Thread requestThread = new Thread() {
            public void run() {
                final String site = appConfig.getMainSiteCache() + "rpc/album/" + action + "/";
                HashMap<String, String> param = (HashMap<String, String>) httpParam.clone();
                param.put("src", src);
                param.put("name", auth.getName());
                param.put("token", auth.getToken());

                String postResult = MagicUtils.httpPost(site, param, httpHeader);
                Log.d(Config.APP_LOG_TAG, "Album postResult = " + postResult);

                // Starts as the unknown-network message; it is cleared on success, replaced by the
                // server's errmsg when one is given, and shown by the toast below when non-empty.
                String errMsg = getString(R.string.msg_network_unknown);
                if (!TextUtils.isEmpty(postResult)) {
                    HashMap<String, String> json = Helper.parseBizJSON(postResult);
                    // Success needs errcode "0" and a data entry; anything else keeps the default
                    // or the server message.
                    if (json.get("errcode").equals("0") && json.containsKey("data")) {
                        errMsg = "";
                        // check
                        if (action.equals("check")) {
                            String exist = Helper.getJSONString(json.get("data"), "exist");
                            String curIsAlbum = Helper.getJSONString(json.get("data"), "isInAlbum");
                            String capacity = Helper.getJSONString(json.get("data"), "space");
                            // A missing or non-numeric space leaves 0 here; a missing value keeps
                            // the old full flag, while a non-numeric one counts as full.
                            int space = 0;
                            try {
                                space = Integer.parseInt(capacity, 10);
                            } catch (Exception e) {
                            }

                            // For example "5" gives not full, "0" or "-1" gives full, and a null
                            // field keeps the previous value.
                            isAlbumFull = capacity == null ? isAlbumFull : space <= 0;
                            // Each field is optional: null keeps the previous flag, and only the
                            // exact string "true" sets it.
                            isImageInAlbum = exist == null ? isImageInAlbum : exist.equals("true");
                            isAlbumOpening = curIsAlbum == null ? isAlbumOpening : curIsAlbum.equals("true");

                            // The full message is shown only when the image is not yet saved, the
                            // album is not already open, and no space is left.
                            if (!isImageInAlbum && !isAlbumOpening && isAlbumFull) {
                                errMsg = getString(R.string.msg_album_full);
                            }
                        } else if (action.equals("save")) {
                            isImageInAlbum = true;
                            errMsg = getString(R.string.msg_album_saved);
                        } else if (action.equals("remove")) {
                            isAlbumChanged = true;
                            isImageInAlbum = false;
                            // Removing frees a slot, so the full flag is cleared and a later save
                            // is not blocked.
                            isAlbumFull = false;
                            errMsg = getString(R.string.msg_album_removed);
                        }

                        updateBtnText();
                    } else if (json.containsKey("errmsg") && !TextUtils.isEmpty(json.get("errmsg"))) {
                        errMsg = json.get("errmsg");
                    }
                }

                if (!TextUtils.isEmpty(errMsg)) {
                    toastInThread(errMsg, true);
                }

                // The button stays disabled only when saving is impossible: the image is not in
                // the album and the album is open or full. Removal stays possible, e.g. full album
                // with the image saved leaves it enabled, and after a network failure the
                // unchanged flags decide.
                if ((isAlbumOpening && !isImageInAlbum) || (isAlbumFull && !isImageInAlbum)) {
                    enableAlbumBtn(false);
                } else {
                    enableAlbumBtn(true);
                }
            }
        };
        requestThread.start();
    }

    /**
     * Posts to the UI thread because it is called from worker threads; on the UI thread the change
     * runs at once.
     */
    private void enableAlbumBtn(final boolean isEnable) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        albumButton.setEnabled(isEnable);
                    }
                }
        );
    }

    private void updateBtnText() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Label follows the next action the click will take: remove when saved,
                        // save otherwise.
                        albumButton.setText(isImageInAlbum ? getString(R.string.btn_album_remove) :
                                getString(R.string.btn_album_saveto));
                    }
                }
        );
    }

    /**
     * Lets worker threads show a toast by posting it to the UI thread.
     */
    private void toastInThread(final String content, final boolean isLong) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        magicActivity.toast(content, isLong);
                    }
                }
        );
    }

    /**
     * Decodes the image on a worker thread into imageBitmap and always signals the Handler
     * afterwards, so the loading indicator is ended on success and on failure.
     */
    public void loadImage(final String location) {
        // Start lengthy operation in a background thread
        Thread loadImgThread = new Thread() {
            public void run() {
                try {
                    Image imageData = new Image(ImageActivity.this);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // RGB_565 stores two bytes per pixel instead of four, halving memory for large
                    // photos at the cost of alpha.
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;

                    InputStream is = imageData.getImageStream(location);

                    // A null stream ends the loading indicator and warns the user; the Handler is
                    // still messaged below.
                    if (is == null) {
                        Log.d(Config.APP_LOG_TAG, "Load Image failed");

                        magicActivity.loading();
                        toastInThread(getString(R.string.msg_image_load_fail), true);
                    } else {
                        // decodeStream returns null for undecodable data, leaving imageBitmap null
                        // so the Handler skips setting it.
                        imageBitmap = BitmapFactory.decodeStream(is, null, opt);
                        is.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (OutOfMemoryError e) {
                    toastInThread(getString(R.string.msg_image_too_large), true);
                }

                // Send message
                try {
                    imageHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    magicActivity.loading();
                    toastInThread(getString(R.string.msg_image_too_large), true);
                }
            }
        };
        loadImgThread.start();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Frees the bitmap's pixel memory as the activity goes away instead of waiting for garbage
        // collection.
        if (imageBitmap != null) {
            try {
                imageBitmap.recycle();
            } catch (Exception e) {
            }
        }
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
        // Clicking exit first sets the result, including the album-changed code, and finishes
        // before the default back handling runs.
        exitButton.performClick();
        super.onBackPressed();
    }
}
