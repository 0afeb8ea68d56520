package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent (XG) push SDK's notification-click result; the app reads nothing of it.
 */
public class XGPushClickedResult {
}
