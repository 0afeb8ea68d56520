/*
 * Parcelable action record: a function name plus an ordered list of string arguments, carried in
 * PushDataPacket's action list. writeToParcel writes the name and then the list. CREATOR reads
 * them back in the same order and appends the arguments to the new object's empty list.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.utils.SinaPushUtil;

import java.util.ArrayList;
import java.util.List;

public class ACTS implements Parcelable {

    /**
     * Action type codes kept as strings; nothing in this class reads them.
     */
    public static final String ACT_TYPE_SPEC = "2";
    public static final String ACT_TYPE_MARKET = "3";
    public static final String ACT_TYPE_HTML = "4";
    public static final String ACT_TYPE_SCHEME = "5";
    public static final String ACT_TYPE_DOWLOAD = "6";

    private String funName;

    /**
     * Never null: created in the constructor and only appended to afterwards.
     */
    private List<String> args;

    public ACTS() {
        args = new ArrayList<String>();
    }

    public void addArg(String arg) {
        args.add(arg);
    }

    /**
     * Appends to the existing arguments rather than replacing them; a null list argument throws.
     */
    public void addAllArgs(List<String> args) {
        this.args.addAll(args);
    }

    public List<String> getArgs() {
        return args;
    }

    public String getFunName() {
        return funName;
    }

    public void setFunName(String funName) {
        this.funName = funName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(funName);
        out.writeList(args);

    }

    public static final Parcelable.Creator<ACTS> CREATOR = new Parcelable.Creator<ACTS>() {
        public ACTS createFromParcel(Parcel in) {
            ACTS acts = new ACTS();
            acts.setFunName(in.readString());
            // readArrayList returns a new list, and its items are appended to the empty list the
            // constructor made.
            acts.addAllArgs(in.readArrayList(ArrayList.class
                    .getClassLoader()));
            return acts;
        }

        public ACTS[] newArray(int size) {
            return new ACTS[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder stBuilder = new StringBuilder();
        stBuilder.append("ACTS:[");
        stBuilder.append("funName=");
        stBuilder.append(funName);
        stBuilder.append(",args=");
        stBuilder.append(SinaPushUtil.getFormaStrings(args));
        stBuilder.append("]");
        return stBuilder.toString();
    }
}
