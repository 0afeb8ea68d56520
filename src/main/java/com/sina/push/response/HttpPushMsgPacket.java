/*
 * Holds a push response: integer result and code, a message, a dext string, a reconnect interval,
 * an aid, a connection type, a message count, and the PushMsgPacket messages it carries. Scalars
 * are filled through the setters and messages through addPushMsg. toString flattens everything,
 * including each message's id and data, into one log line.
 */
package com.sina.push.response;

import java.util.ArrayList;

public class HttpPushMsgPacket {

    private int result;
    private int code;
    private String msg;
    private String dext;
    private int reconnectWait; // 重连间隔
    private String aid;
    private int connectType;// 连接类型
    /**
     * Stored exactly as set; it is never compared with the size of mPushMsgList.
     */
    private int messageCount;
    /**
     * Created in the constructor and only appended to, so getPushMsgList never returns null;
     * callers receive the live list, not a copy.
     */
    private ArrayList<PushMsgPacket> mPushMsgList;

    public HttpPushMsgPacket() {
        mPushMsgList = new ArrayList<PushMsgPacket>();
    }

    /**
     * Appends in call order with no null or duplicate check.
     */
    public void addPushMsg(PushMsgPacket pkt) {
        mPushMsgList.add(pkt);
    }

    public ArrayList<PushMsgPacket> getPushMsgList() {
        return mPushMsgList;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public void setReconnectWait(int time) {
        this.reconnectWait = time;
    }

    public int getReconnectWait() {
        return reconnectWait;
    }

    public void setMessageCount(int count) {
        this.messageCount = count;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getConnectType() {
        return connectType;
    }

    public void setConnectType(int connectType) {
        this.connectType = connectType;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDext() {
        return dext;
    }

    public void setDext(String dext) {
        this.dext = dext;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("HttpPushMsgPacket = result:");
        stringBuilder.append(getResult());
        stringBuilder.append(" code:");
        stringBuilder.append(getCode());
        stringBuilder.append(" msg:");
        stringBuilder.append(getMsg());
        stringBuilder.append(" dext:");
        stringBuilder.append(getDext());
        stringBuilder.append(" reconnectWait:");
        stringBuilder.append(getReconnectWait());
        stringBuilder.append(" aid:");
        stringBuilder.append(getAid());
        stringBuilder.append(" connectType:");
        stringBuilder.append(getConnectType());
        stringBuilder.append(" messageCount:");
        stringBuilder.append(getMessageCount());

        // Each message adds a " msg:(msgid:… msgData:…)" group. For example, messages with ids 7
        // and 8 add two groups, in list order.
        for (int i = 0; i < mPushMsgList.size(); i++) {
            PushMsgPacket packet = mPushMsgList.get(i);
            stringBuilder.append(" msg:(msgid:");
            stringBuilder.append(packet.getMsgID());
            stringBuilder.append(" msgData:");
            stringBuilder.append(packet.getMsgData());
            stringBuilder.append(")");

        }

        return stringBuilder.toString();
    }

}
