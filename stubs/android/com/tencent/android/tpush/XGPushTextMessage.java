package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent (XG) push SDK's pass-through message: content and custom content
 * (a JSON text).
 */
public class XGPushTextMessage {
    private String content;
    private String customContent;

    public XGPushTextMessage(String content, String customContent) {
        this.content = content;
        this.customContent = customContent;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage{content=" + content + ", customContent=" + customContent + "}";
    }
}
