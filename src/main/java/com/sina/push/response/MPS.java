/*
 * Parcelable description of a pushed message: a numeric content type, title and content format
 * strings each paired with an argument list, and display hints such as tts text, badge, sound,
 * icon, vibrate, launch image, display and an action button string. writeToParcel and CREATOR must
 * stay in step: first type, then the content and title formats, then the remaining fields ending
 * with actButton, and last the content args followed by the title args. The constructor creates
 * both argument lists empty, and CREATOR fills those same lists in place.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.utils.SinaPushUtil;

import java.util.ArrayList;
import java.util.List;

public class MPS implements Parcelable {

    /**
     * Codes for the type field; setType accepts any int, and nothing in this class reads these
     * constants.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HTML = 1;
    public static final int TYPE_TEXT_FORMAT = 10;
    public static final int TYPE_IMAGE_URL = 21;
    public static final int TYPE_IMAGE_BIN = 22;
    public static final int TYPE_AUDIO_URL = 31;
    public static final int TYPE_AUDIO_BIN = 32;
    public static final int TYPE_AUDIO_TTS = 33;
    public static final int TYPE_VIDEO_URL = 41;
    public static final int TYPE_VIDEO_BIN = 42;
    public static final int TYPE_FILE_URL = 51;
    public static final int TYPE_FILE_BIN = 52;

    /**
     * Marker value for a title format; not referenced elsewhere in this class.
     */
    public static final String TITLEFORMAT_TYPE_NORMAL = "normal";

    /**
     * An MPS that was never given a type keeps 0, the value of TYPE_NORMAL.
     */
    private int type;// 0 表示普通消息类型

    private String desc;
    private String data;

    private String titleFormat;
    /**
     * titleArgs pair with titleFormat and contentArgs with contentFormat; toString prints each
     * format followed by its own args.
     */
    private List<String> titleArgs;
    private String contentFormat;
    private List<String> contentArgs;

    private String tts;
    private String badge;
    private String sound;
    private String icon;
    /**
     * The only int field besides type; it is written with writeInt and read back with readInt at
     * the same position.
     */
    private int vibrate;
    private String launchImage;
    private String display;

    /**
     * Reads fields in exactly the order writeToParcel writes them; if one side changes without the
     * other, every later field is read into the wrong slot.
     */
    public static final Parcelable.Creator<MPS> CREATOR = new Parcelable.Creator<MPS>() {
        public MPS createFromParcel(Parcel in) {
            MPS mps = new MPS();
            mps.setType(in.readInt());
            mps.setContentFormat(in.readString());
            mps.setTitleFormat(in.readString());
            mps.setDesc(in.readString());
            mps.setData(in.readString());
            mps.setTts(in.readString());
            mps.setBadge(in.readString());
            mps.setSound(in.readString());
            mps.setIcon(in.readString());
            mps.setVibrate(in.readInt());
            mps.setLaunchImage(in.readString());
            mps.setDisplay(in.readString());
            mps.setActButton(in.readString());

            // readStringList fills the lists made by the constructor, content args first to match
            // the write order.
            in.readStringList(mps.getContentArgs());
            in.readStringList(mps.getTitleArgs());
            return mps;
        }

        public MPS[] newArray(int size) {
            return new MPS[size];
        }
    };

    /**
     * Declared after CREATOR, yet CREATOR sets it through setActButton; it is parcelled right
     * after display.
     */
    private String actButton;

    /**
     * Both argument lists start empty, so the add, get and parcel-read paths need no null checks.
     */
    public MPS() {
        titleArgs = new ArrayList<String>();
        contentArgs = new ArrayList<String>();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void addTitleArg(String arg) {
        titleArgs.add(arg);
    }

    public void addAllTitleArgs(List<String> args) {
        // Appends and keeps existing entries; a null list argument throws.
        titleArgs.addAll(args);
    }

    public List<String> getTitleArgs() {
        return titleArgs;
    }

    public void addContentArg(String arg) {
        contentArgs.add(arg);
    }

    public void addAllContentArgs(List<String> args) {
        contentArgs.addAll(args);
    }

    /**
     * Returns the live list, so a caller's changes show up in later parcels and in toString.
     */
    public List<String> getContentArgs() {
        return contentArgs;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTts() {
        return tts;
    }

    public void setTts(String tts) {
        this.tts = tts;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getVibrate() {
        return vibrate;
    }

    public void setVibrate(int vibrate) {
        this.vibrate = vibrate;
    }

    public String getLaunchImage() {
        return launchImage;
    }

    public void setLaunchImage(String launchImage) {
        this.launchImage = launchImage;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

    public String getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(String contentFormat) {
        this.contentFormat = contentFormat;
    }

    public String getActButton() {
        return actButton;
    }

    public void setActButton(String actButton) {
        this.actButton = actButton;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeString(contentFormat);
        out.writeString(titleFormat);
        out.writeString(desc);
        out.writeString(data);
        out.writeString(tts);
        out.writeString(badge);
        out.writeString(sound);
        out.writeString(icon);
        out.writeInt(vibrate);
        out.writeString(launchImage);
        out.writeString(display);
        out.writeString(actButton);
        // Content args are written before title args, the order CREATOR reads them back.
        out.writeStringList(contentArgs);
        out.writeStringList(titleArgs);

    }

    /**
     * Every parcelled field appears once; each format is followed by its args as formatted by
     * SinaPushUtil.getFormaStrings.
     */
    @Override
    public String toString() {
        StringBuilder stBuilder = new StringBuilder();
        stBuilder.append("MPS:[");
        stBuilder.append("type=");
        stBuilder.append(type);
        stBuilder.append(",title=");
        stBuilder.append(titleFormat);
        stBuilder.append(",");
        stBuilder.append(SinaPushUtil.getFormaStrings(titleArgs));
        stBuilder.append(",content=");
        stBuilder.append(contentFormat);
        stBuilder.append(",");
        stBuilder.append(SinaPushUtil.getFormaStrings(contentArgs));
        stBuilder.append(",desc=");
        stBuilder.append(desc);
        stBuilder.append(",data=");
        stBuilder.append(data);
        stBuilder.append(",tts=");
        stBuilder.append(tts);
        stBuilder.append(",badge=");
        stBuilder.append(badge);
        stBuilder.append(",sound=");
        stBuilder.append(sound);
        stBuilder.append(",icon=");
        stBuilder.append(icon);
        stBuilder.append(",vibrate=");
        stBuilder.append(vibrate);
        stBuilder.append(",lounchImage=");
        stBuilder.append(launchImage);
        stBuilder.append(",display=");
        stBuilder.append(display);
        stBuilder.append(",actButton=");
        stBuilder.append(actButton);
        stBuilder.append("]");
        return stBuilder.toString();
    }
}
