/*
 * Serves as the bridge that web-page code reaches through pcall: the call is matched by lowercased
 * method name and argument count, and then a helper runs. The helpers open video, image, menu and
 * HTML windows, launch the image picker or a file chooser, or start NFC foreground dispatch.
 * Picker and chooser results come back through onActivityResult, which passes each chosen path to
 * upload. Settings for uploadFile are held in choosingFileConf between the launch and the result.
 * Scanned NFC tags are turned into a ten-digit card code and emitted as an "nfcCode" app event
 * under the name stored by watchNFC. Calls that match nothing here fall through to super.pcall.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityEntire extends ActivityWebview {

    // Choosing File events
    public static final int APP_ACTIVITY_RESULT_CHOOSEFILE = 42014;
    // CONF STRING
    public static final String CONF_STRING_CHANNEL = "channel";
    /**
     * Keys into choosingFileConf; CONF_STRING_DEFAULT is the channel used when uploadFile gets an
     * empty one.
     */
    public static final String CONF_STRING_TAG = "tag";
    public static final String CONF_STRING_INFO = "info";
    public static final String CONF_STRING_DEFAULT = "default";

    private AlertDialog confirmDialog;
    // NFC
    private NfcAdapter nfcAdapter = null;
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] nfcIntentFilters;
    private String[][] nfcSupported;
    private String notifyType;
    /**
     * Name sent with each "nfcCode" event; it stays "NOTAG" until watchNFC sets it.
     */
    private String nfcTag = "NOTAG";

    // Choosing File conf
    private HashMap<String, String> choosingFileConf = new HashMap<String, String>();

    public ActivityEntire(Activity _activity) {
        super(_activity);
    }

    /*
     * after the webview loaded, jsInterface will be bound to js object
     * should use pcall to interact with js
     */
    @Override
    public void setup() {
        super.setup();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    public String watchNFC(String methodName) {
        // The tag name is stored before the adapter check, so a repeat call retargets events even
        // when setup is skipped.
        nfcTag = methodName;
        if (nfcAdapter == null) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            // No NFC hardware: the field stays null, so the next call tries setup again and also
            // returns "Init Failed".
            if (nfcAdapter == null) {
                magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_nfc_not_support")), true);
                return "Init Failed";
            }

            // Each inner array is a set of techs that must all be present, and the outer array ORs
            // them, so a tag with NfcV or NfcA matches.
            nfcSupported = new String[][] {
                    new String[] { NfcV.class.getName() },
                    new String[] { NfcA.class.getName() } };
            nfcIntentFilters = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            };
            // SINGLE_TOP sends the scan back to the running activity instance, where it arrives
            // through onNewIntent.
            nfcPendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity,
                    activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            dispatchNFC();
        }
        return "";
    }

    public void dispatchNFC() {
        // Does nothing before watchNFC has found an adapter; when NFC is turned off it only shows
        // a toast, and a later onResume retries.
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                nfcAdapter.enableForegroundDispatch(activity, nfcPendingIntent,
                        nfcIntentFilters, nfcSupported);
            } else {
                magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_nfc_not_enabled")), true);
            }
        }
    }

    @Override
    public void onResume() {
        // Foreground dispatch is registered again on each resume, so scans keep reaching this
        // screen after it returns to the front.
        dispatchNFC();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null && nfcAdapter!=null) {
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
                // The tag ID bytes become uppercase hex, which get10CardCode turns into the
                // decimal card code sent with the event.
                String result = ByteArrayToHexString(((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)).getId());
                Helper.emitAppEvent(context, "nfcCode", nfcTag, get10CardCode(result));
            }
        }
    }

    /***
     * 除錯轉檔
     *
     * @return CardCode
     */
    public String get10CardCode(String part) {
        // Reads the first 8 hex digits (4 bytes) in reverse byte order and prints them as a
        // 10-digit decimal number; e.g. "01000000" becomes "00000001", which is 1, giving
        // "0000000001". Digits past the eighth are ignored, and input that is empty, shorter than
        // 8 or not hex gives "".
        String HexValue = "";
        try {
            if (!TextUtils.isEmpty(part)) {
                // The lookahead splits between every character but not before the first, so each
                // element is one hex digit with no leading empty string.
                String[] partarray = part.trim().split("(?!^)");
                if (partarray.length >= 8) {
                    // i goes 7, 5, 3, 1, so pairs (6,7), (4,5), (2,3), (0,1) are appended, which
                    // reverses the byte order.
                    for (int i = 7; i >= 0; i -= 2) {
                        HexValue += partarray[i - 1] + partarray[i];
                    }
                    long L = Long.parseLong(HexValue, 16);
                    // Four bytes are at most 4294967295, which is ten digits, so the padding
                    // always gives exactly ten.
                    HexValue = String.format("%010d", L);
                } else
                    return "";
            } else
                return "";
        } catch (Exception ex) {
            return "";
        }
        return HexValue;
    }

    /***
     * 轉16進位
     *
     * @param InArray
     *            byte array
     * @return String instance
     */
    private String ByteArrayToHexString(byte[] InArray) {
        // Gives two uppercase digits per byte; an empty array gives "".
        String[] HexDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
                "9", "A", "B", "C", "D", "E", "F" };
        String HexValue = "";
        for (int i = 0; i < InArray.length; i++) {
            // Masking makes the byte unsigned, e.g. byte -1 becomes 255 and prints as "FF".
            int num = (InArray[i] & 0xff); // to unsigned
            HexValue += HexDigits[(num >> 4) & 0x0F]; // High 4 bit
            HexValue += HexDigits[num & 0x0F]; // Low 4 bit
        }
        return HexValue;
    }

    public void uploadFile(String channel, String tag, String info){
        // Create the ACTION_GET_CONTENT Intent
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted; CATEGORY_OPENABLE limits the picker to items that can be
        // opened as a stream.
        getContentIntent.setType("*/*");

        // An empty channel is replaced with "default" so that the non-empty channel check in
        // onActivityResult still lets the upload run.
        if(TextUtils.isEmpty(channel))
            channel = CONF_STRING_DEFAULT;

        choosingFileConf.put(CONF_STRING_CHANNEL, channel); // Channel的值表示認領　web item
        choosingFileConf.put(CONF_STRING_TAG, tag); // 這個表示完成後 pcall javascript 的 method ，例如 JavascriptUploadImageResult
        choosingFileConf.put(CONF_STRING_INFO, info); // 此為 planUnit itemUnit 的 info 用來 backward identifiable

        Intent intent = Intent.createChooser(getContentIntent, "File Chooser");
        activity.startActivityForResult(intent, APP_ACTIVITY_RESULT_CHOOSEFILE);
    }

    /*
     * upload image
     * channel identifier for web, this info will be bypass to pcall
     * tag identifier for pcall
     */
    public void uploadImage(String channel, String tag, String data) {
        // Sends an empty info string.
        upload("image", channel, tag, data, "");
    }

    public void uploadImage(String channel, String tag, String data, String info) {
        upload("image", channel, tag, data, info);
    }

    /*
     * data, allow acceptable picture number
     */
    public void pickImage(String channel, String tag, String data) {
        Log.d(appConfig.APP_LOG_TAG,"ActivityEntire:" + "pickImage(" + channel + ", " + tag + ", " + data + ")");

        // Channel, tag and data go in under the ACTIVITY_* keys, and onActivityResult reads the
        // same keys back from the result intent.
        Intent i = new Intent(activity, ImagePickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ACTIVITY_CHANNEL", channel);
        bundle.putString("ACTIVITY_TAG", tag);
        bundle.putString("ACTIVITY_DATA", data);
        i.putExtras(bundle);

        activity.startActivityForResult(i, ACTIVITY_FOR_RESULT_PICKIMAGE);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /*
     * open VideoView
     * location js
     * ttl js parameter, show video for little times
     * downloadable js parameter, true if download is enabled on Videoview
     */
    public void openVideo(String title, String location, String ttl, String downloadable) {
        Log.d(appConfig.APP_LOG_TAG,"ActivityEntire:" + "openVideo(" + title + ", " + location + ")");

        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_VIDEOVIEW_LOCATION", location);
        bundle.putString("BUNDLE_VIDEOVIEW_TTL", ttl);
        bundle.putString("BUNDLE_VIDEOVIEW_DOWNLOADABLE", downloadable);
        // A null or empty title is stored as "".
        bundle.putString("BUNDLE_VIDEOVIEW_TITLE", (TextUtils.isEmpty(title)) ? "" : title);

        String lowerLocation = location.toLowerCase();
        if (!TextUtils.isEmpty(lowerLocation)) {
            if (lowerLocation.startsWith("rtmp://") || (lowerLocation.startsWith("http") && lowerLocation.endsWith(".m3u8"))) {
                openActivity(bundle, VideoLiveActivity.class, ACTIVITY_FOR_RESULT_VIEWVIDEO);
            } else {
                openActivity(bundle, VideoActivity.class, ACTIVITY_FOR_RESULT_VIEWVIDEO);
            }
        }
    }

    /*
     * open ImageView
     * location js parameter
     */
    public void openImage(String location, String isAlbum, String imageLst) {
        Log.d(appConfig.APP_LOG_TAG,"ActivityEntire:" + "openImage(" + location + ")");

        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_IMGVIEW_LOCATION", location);
        bundle.putString("BUNDLE_IMGVIEW_IS_ALBUM", isAlbum);
        bundle.putString("BUNDLE_IMGVIEW_LIST", imageLst);
        openActivity(bundle, ImageActivity.class, ACTIVITY_FOR_RESULT_OPENIMAGE);
    }

    /*
     * open menu
     * menu js
     * param js parameters
     * config js  menu configuration
     */
    public void openMenu(String menu, String param, String config, String optionURL){
        Log.d(appConfig.APP_LOG_TAG, "ActivityEntire:" + "openMenu(" + menu + ", " + param + ", " + config + ")");
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_WEBVIEW_HOMEPAGE", menu);
        // Empty or null parameter, config and option values are stored as "" so the menu screen
        // always finds a string.
        bundle.putString("BUNDLE_WEBVIEW_PARAMETER", (TextUtils.isEmpty(param)) ? "" : param);
        bundle.putString("BUNDLE_WEBVIEW_CONFIG", (TextUtils.isEmpty(config)) ? "" : config);
        bundle.putString("BUNDLE_WEBVIEW_OPTION", (TextUtils.isEmpty(optionURL)) ? "" : optionURL);
        openActivity(openWinPrepareBundle(bundle), MenuActivity.class, ACTIVITY_FOR_RESULT_OPENMENU);
    }

    /**
     * Returns the bundle unchanged; openMenu and openWin both pass their bundle through it, so a
     * subclass can override it to add extras before launch.
     */
    public Bundle openWinPrepareBundle(Bundle bundle){
        return bundle;
    }

    public void openWin(String html){
        openWin(html, null, null);
    }

    public void openWin(String html, String param){
        openWin(html, param, null);
    }

    public void openWin(String html, String param, String option){
        Log.d(appConfig.APP_LOG_TAG, "ActivityBase:" + "openWin(" + html + ", " + param + ", " + option + ")");
        // Only a string that starts with "javascript:" in that exact case is run in the current
        // webview; anything else opens a new HtmlActivity.
        if(html.indexOf("javascript:")==0){
            loadUrl(html);
        }else{
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_WEBVIEW_HOMEPAGE", html);
            bundle.putString("BUNDLE_WEBVIEW_PARAMETER", (TextUtils.isEmpty(param)) ? "" : param);
            bundle.putString("BUNDLE_WEBVIEW_OPTION", (TextUtils.isEmpty(option)) ? "" : option);
            openActivity(openWinPrepareBundle(bundle), HtmlActivity.class, ACTIVITY_FOR_RESULT_OPENHTML);
        }
    }

    /*
     * for activity call
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent handles its own request codes first; only the two codes below are handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> imageLst = null;
        String channel = null;
        String tag = null;
        switch (requestCode) {
            case APP_ACTIVITY_RESULT_CHOOSEFILE:
				// Needs a result intent, a channel stored by uploadFile and RESULT_OK; a cancelled
				// chooser leaves the stored settings in place.
				if(data != null   // Has data
                        && !TextUtils.isEmpty(choosingFileConf.get(CONF_STRING_CHANNEL)) // Channel is specified
                        && resultCode == Activity.RESULT_OK // Activity work done and success
                        ){
                    channel = choosingFileConf.get(CONF_STRING_CHANNEL);
                    String path = "";
                    try {
                        Uri uri = data.getData();
                        String scheme = uri.getScheme();
                        // For content URIs the file path is read from the "_data" column and file
                        // URIs use their own path. Any other scheme, or any exception while
                        // reading, leaves path empty, so no upload happens.
                        if ("content".equalsIgnoreCase(scheme)) {
                            String[] projection = {"_data"};
                            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                            if (cursor.moveToFirst()) {
                                int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                                path = cursor.getString(column_index);
                            }
                            try{ cursor.close(); }catch(Exception ex){}
                        } else if ("file".equalsIgnoreCase(scheme)) {
                            path = uri.getPath();
                        }
                    } catch (Exception ex) { }

                    if(!TextUtils.isEmpty(path)){
                        upload("file", channel, choosingFileConf.get(CONF_STRING_TAG), path, choosingFileConf.get(CONF_STRING_INFO));
                    }

                    // The channel is cleared only after an accepted result, so a later result with
                    // this code fails the channel check and is ignored.
                    choosingFileConf.put(CONF_STRING_CHANNEL, ""); // Clear channel information
				}
				break;
            case ACTIVITY_FOR_RESULT_PICKIMAGE: // image picker result
                if (null != data) {
                    imageLst = data.getStringArrayListExtra("ACTIVITY_DATA");
                    channel = data.getStringExtra("ACTIVITY_CHANNEL");
                    tag = data.getStringExtra("ACTIVITY_TAG");
                    Log.d(appConfig.APP_LOG_TAG,"[ActivityWebview:onActivityResult] Channel from intent:" + channel + ":" + tag + data.toString());
                    // One toast is shown for the whole batch, not one per image.
                    if (imageLst.size() > 0) {
                        magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_uploading_image")), true);
                    }
                    for (int i = 0; i < imageLst.size(); i++) {
                        final String path = imageLst.get(i);
                        // Each image is uploaded separately with info "index:count", e.g. three
                        // images send "0:3", "1:3" and "2:3".
                        upload("image", channel, tag, path, i + ":" + imageLst.size());
                    }
                }
                break;
        }
    }

    /*
     * for javascript call
     * if valid function call, update method name and return parameter save to general pcall
     */
    @Override
    protected String pcall(String method, String... param) {
        String result = "";
        // Names are lowercased, so the equalsIgnoreCase checks below behave like equals.
        method = method.toLowerCase();
        boolean valid = true;

        if (!TextUtils.isEmpty(method)) {
            // default web methods is implement in ActivityWebview
            if (method.equals("issupportbell")) {
                result = "false";

            }else if (method.equals("openwin") && param.length == 1) {
                openWin(param[0]);

            }else if (method.equals("openwin") && param.length == 2) {
                openWin(param[0], param[1]);

            }else if (method.equals("openwin") && param.length == 3) {
                openWin(param[0], param[1], param[2]);

            }else if (method.equals("openwinwithoption") && param.length > 2) {
                openWin(param[0], param[1], param[2]);

            }else if (method.equals("openvideo") && param.length == 4) {
                openVideo(param[0], param[1], param[2], param[3]);

            }else if (method.equals("openvideo") && param.length == 3) {
                // Missing video arguments default to ttl "0" and downloadable "true"; openimage
                // defaults isAlbum to "TRUE" and the list to "".
                openVideo(param[0], param[1], param[2], "true");

            }else if (method.equals("openvideo") && param.length == 2) {
                openVideo(param[0], param[1], "0", "true");

            }else if (method.equals("openimage") && param.length > 0) {
                if (param.length == 1) {
                    openImage(param[0], "TRUE", "");

                } else if (param.length == 2) {
                    openImage(param[0], param[1], "");

                } else if (param.length > 2) {
                    openImage(param[0], param[1], param[2]);
                }

            }else if (method.equals("openmenu") && param.length > 3) {
                openMenu(param[0], param[1], param[2], param[3]);

            }else if (method.equals("openmenu") && param.length > 2) {
                openMenu(param[0], param[1], param[2], null);

            }else if (method.equalsIgnoreCase("watchNFC")) {
                if (param.length>0) {
                    result = watchNFC(param[0]);
                } else {
                    // Called with no arguments, watchNFC keeps the current tag name, which may
                    // still be "NOTAG".
                    result = watchNFC(nfcTag);
                }
            }else if (method.equalsIgnoreCase("uploadFile")) {
                // uploadFile and uploadimage with any other argument count do nothing but still
                // count as handled, so the call never reaches super.pcall.
                if(param.length == 3){
                    uploadFile(param[0], param[1], param[2]);
                }else if(param.length == 2){
                    uploadFile(param[0], param[1], "");
                }
            }else if (method.equals("uploadimage")) {
                if(param.length == 3) {
                    uploadImage(param[0], param[1], param[2]);
                }else if(param.length == 4){
                    uploadImage(param[0], param[1], param[2], param[3]);
                }
            }else if (method.equals("pickimage") && param.length > 0) {
                if (param.length > 2) {
                    pickImage(param[0], param[1], param[2]);
                }
                else if (param.length > 1) {
                    pickImage(param[0], param[1], "0");
                }
                else {
                    pickImage(param[0], "", "0");
                }

            }else {
                valid = false;
            }
        }
        // Handled calls, and an empty method name, only log through pcallDebug; everything else is
        // answered by the parent, whose result is returned.
        if (valid) {
            super.pcallDebug(method, result, param);
        } else {
            result = super.pcall(method, param);
        }
        return result;
    }

}
