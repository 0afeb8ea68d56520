package cn.jpush.android.api;

/**
 * Stand-in for the JPush SDK's custom (pass-through) message: its text only.
 */
public class CustomMessage {
    public String message;

    public CustomMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "CustomMessage{message=" + message + "}";
    }
}
