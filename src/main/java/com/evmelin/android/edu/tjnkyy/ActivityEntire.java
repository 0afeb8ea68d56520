/*
 * Adds commands on top of ActivityWebview that open web pages, menus, images and videos in their
 * own activities, and that pick and upload images. Its pcall handles these names and passes any
 * other name, already lowercased, to the parent pcall, so unknown commands fall through the chain.
 * Picking images starts ImagePickerActivity with ACTIVITY_FOR_RESULT_PICKIMAGE. onActivityResult
 * then reads the returned paths and calls upload once per image.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class ActivityEntire extends ActivityWebview {
    public boolean customiseRefresh = false;

    private String notifyType;
    private AlertDialog confirmDialog;

    public ActivityEntire(Activity active) {
        super(active);
    }

    //region Activity Object
    @Override
    public void setup() {
        super.setup();
    }

    @Override
    public void refresh() {
        super.refresh();
    }
//endregion

    //region Upload Controller
    public void uploadImage(String pChannel, String pTag, String pSrc) {
        // Sends the source to upload as type "image" with an empty data string.
        upload("image", pChannel, pTag, pSrc, "");
    }

    public void pickImage(String pChannel, String pTag, String pLimit) {
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityEntire:pickImage(" + pChannel + ", " + pTag + ", " + pLimit + ")");
        // The channel and tag go out under ACTIVITY_CHANNEL and ACTIVITY_TAG, and the limit under
        // ACTIVITY_DATA. onActivityResult reads the same keys from the returned intent, so the
        // uploads are labelled with these values.
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString("ACTIVITY_CHANNEL", pChannel);
        bundle.putString("ACTIVITY_TAG", pTag);
        bundle.putString("ACTIVITY_DATA", pLimit);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, ACTIVITY_FOR_RESULT_PICKIMAGE);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    //endregion

    //region Main Activity Controller
    public void openVideo(String pVideoTitle, String pVideoURL, String pVideoTTL, String pDownloadable) {
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityEntire:openVideo(" + pVideoTitle + ", " + pVideoURL + ")");

        final Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_VIDEOVIEW_LOCATION", pVideoURL);
        bundle.putString("BUNDLE_VIDEOVIEW_TTL", pVideoTTL);
        bundle.putString("BUNDLE_VIDEOVIEW_DOWNLOADABLE", pDownloadable);
        bundle.putString("BUNDLE_VIDEOVIEW_TITLE", TextUtils.isEmpty(pVideoTitle) ? "" : pVideoTitle);

            String lowerUrl = pVideoURL.toLowerCase();
            if(!TextUtils.isEmpty(lowerUrl)) {
                if(lowerUrl.startsWith("rtmp://") || (lowerUrl.startsWith("http") && lowerUrl.endsWith(".m3u8")))
                    openActivity(bundle, VideoLiveActivity.class, ACTIVITY_FOR_RESULT_VIEWVIDEO);
                else
                    openActivity(bundle, VideoActivity.class, ACTIVITY_FOR_RESULT_VIEWVIDEO);
            }
    }

    public void openImage(String pImageViewURL, String pIsAlbum) {
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityEntire:openImage(" + pImageViewURL + ")");

        final Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_IMGVIEW_LOCATION", pImageViewURL);
        // The album flag is passed through as a string; pcall sends "TRUE" when the script omits
        // it.
        bundle.putString("BUNDLE_IMGVIEW_IS_ALBUM", pIsAlbum);
        openActivity(bundle, ImageActivity.class, ACTIVITY_FOR_RESULT_OPENIMAGE);
    }

    public void openMenu(String pWebPage, String pAdditional, String pConf, String pRedirect) {
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityEntire:openMenu(" + pWebPage + ", " + pAdditional + ", " + pConf + ")");

        final Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_WEBVIEW_HOMEPAGE", pWebPage);
        // Null or empty optional values are stored as "" so that the receiving activity always
        // finds a string.
        bundle.putString("BUNDLE_WEBVIEW_PARAMETER", TextUtils.isEmpty(pAdditional) ? "" : pAdditional);
        bundle.putString("BUNDLE_WEBVIEW_CONFIG", TextUtils.isEmpty(pConf) ? "" : pConf);
        bundle.putString("BUNDLE_WEBVIEW_OPTION", TextUtils.isEmpty(pRedirect) ? "" : pRedirect);
        // The bundle goes through openWinPrepareBundle, as openWin's does, before MenuActivity
        // starts.
        Bundle newBundle = openWinPrepareBundle(bundle);
        openActivity(newBundle, MenuActivity.class, ACTIVITY_FOR_RESULT_OPENMENU);
    }

    public void openWin(String pWebPage) {
        openWin(pWebPage, null, null);
    }

    public void openWin(String pWebPage, String pAdditional) {
        openWin(pWebPage, pAdditional, null);
    }

    public void openWin(String pWebPage, String pAdditional, String pOptions) {
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityBase:openWin(" + pWebPage + ", " + pAdditional + ", " + pOptions + ")");
        // A "javascript:" URL is handed to loadUrl to run in the current page instead of opening a
        // new HtmlActivity.
        if(pWebPage.indexOf("javascript:") == 0) {
            loadUrl(pWebPage);
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_WEBVIEW_HOMEPAGE", pWebPage);
            bundle.putString("BUNDLE_WEBVIEW_PARAMETER", TextUtils.isEmpty(pAdditional) ? "" : pAdditional);
            bundle.putString("BUNDLE_WEBVIEW_OPTION", TextUtils.isEmpty(pOptions) ? "" : pOptions);
            Bundle newBundle = openWinPrepareBundle(bundle);
            openActivity(newBundle, HtmlActivity.class, ACTIVITY_FOR_RESULT_OPENHTML);
        }
    }

    /**
     * Returns the bundle unchanged; an override can add extras for both openWin and openMenu.
     */
    public Bundle openWinPrepareBundle(Bundle pMsg) {
        //user can inject more bundle here
        return pMsg;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the image-picker result is handled here; results for every other request code go
        // only to the parent.
        switch(requestCode) {
            case ACTIVITY_FOR_RESULT_PICKIMAGE:
                if(data != null) {
                    ArrayList<String> resultSet = data.getStringArrayListExtra("ACTIVITY_DATA");
                    String resultChannel = data.getStringExtra("ACTIVITY_CHANNEL");
                    String resultTag = data.getStringExtra("ACTIVITY_TAG");
                    Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:onActivityResult] Channel from intent:" + resultChannel + ":" + resultTag + data.toString());

                    // One toast is shown before the uploads start. Each upload gets "index:count"
                    // as its data, so three images give "0:3", "1:3" and "2:3".
                    if (resultSet.size() > 0) {
                        magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_uploading_image")), true);
                    }
                    for (int i = 0; i < resultSet.size(); i++) {
                        upload("image", resultChannel, resultTag, resultSet.get(i), i + ":" + resultSet.size());
                    }

                }
                break;
        }
    }
    //endregion

    //region Entire Base Calls
    @Override
    protected String pcall(String pFunc, String... p) {
        String returnVal = "";
        boolean debug = true;

        String func = pFunc.toLowerCase();
        if(!TextUtils.isEmpty(func)) {
            // Always reports "false".
            if (func.equals("issupportbell")) {
                returnVal = "false";
            } else if (func.equals("openwin") && p.length == 1) {
                openWin(p[0]);
            } else if (func.equals("openwin") && p.length == 2) {
                openWin(p[0], p[1]);
            } else if (func.equals("openwin") && p.length == 3) {
                openWin(p[0], p[1], p[2]);
            } else if (func.equals("openwinwithoption") && p.length > 2) {
                openWin(p[0], p[1], p[2]);
            } else if (func.equals("openvideo") && p.length == 4) {
                openVideo(p[0], p[1], p[2], p[3]);
            } else if (func.equals("openvideo") && p.length == 3) {
                openVideo(p[0], p[1], p[2], "true");
            } else if (func.equals("openvideo") && p.length == 2) {
                openVideo(p[0], p[1], "0", "true");
            } else if (func.equals("openimage") && p.length > 0) {
                // One argument defaults the album flag to "TRUE". With three or more arguments
                // this branch still matches but opens nothing, and the call is logged as handled.
                if (p.length == 1)
                    openImage(p[0], "TRUE");
                else if (p.length == 2)
                    openImage(p[0], p[1]);
            } else if (func.equals("openmenu") && p.length > 3) {
                // Four or more arguments pass the redirect, extras ignored. Exactly three pass
                // null, which openMenu stores as "".
                openMenu(p[0], p[1], p[2], p[3]);
            } else if (func.equals("openmenu") && p.length > 2) {
                openMenu(p[0], p[1], p[2], null);
            } else if (func.equals("uploadimage") && p.length == 3) {
                uploadImage(p[0], p[1], p[2]);
            } else if (func.equals("pickimage") && p.length > 0) {
                // The tag defaults to "" and the limit to "0" when they are left out.
                if (p.length > 2)
                    pickImage(p[0], p[1], p[2]);
                else if (p.length > 1)
                    pickImage(p[0], p[1], "0");
                else
                    pickImage(p[0], "", "0");
            } else {
                // An unmatched name is not logged here; the parent pcall handles it, logs it and
                // supplies the return value.
                debug = false;
            }
        }

        if(debug)
            super.pcallDebug(func, returnVal, p);
        else
            returnVal = super.pcall(func, p);
        return returnVal;
    }
    //endregion
}
