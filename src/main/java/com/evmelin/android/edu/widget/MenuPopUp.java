/*
 * Builds, at construction, a vertical column of menu_item views from a JSON array and wraps it in
 * a focusable popup with a white background that closes on an outside touch. Tapping an item
 * closes the popup, and only an item with an "action" key sends that action to the page.
 * showAtLocation measures the column so that it sits above its anchor.
 */
package com.evmelin.android.edu.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmelin.android.edu.ConfigBase;
import com.evmelin.android.edu.Helper;
import com.evmelin.android.edu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sub-menu of a menu bar item: a column of the item's children ({"title", "action"}) shown
 * above the item; tapping one sends its action to the page as "ans_menu" and closes the column.
 */
public class MenuPopUp {
    private Context context;
    private PopupWindow popupWindow;
    private LinearLayout menuLayout;
    private int xOff;
    private int yOff;

    public MenuPopUp(Context context, JSONArray items, int xOff, int yOff) {
        this.context = context;
        this.xOff = xOff;
        this.yOff = yOff;
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.length(); i++) {
            try {
                // An entry that is not an object throws here; it is logged and skipped, and the
                // other items are still built.
                final JSONObject item = items.getJSONObject(i);
                View itemView = inflater.inflate(R.layout.menu_item, menuLayout, false);
                ((TextView) itemView.findViewById(R.id.menu_item_name)).setText(item.optString("title"));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // popupWindow is assigned after this loop; the listener reads it only when
                        // clicked, by which time it is set.
                        popupWindow.dismiss();
                        if (item.has("action")) {
                            Helper.emitAppEvent(MenuPopUp.this.context, Helper.JS_API_EVENT_INVOKEACTION,
                                    Helper.JS_API_ACTION_ANSMENU, item.optString("action"));
                        }
                    }
                });
                menuLayout.addView(itemView);
            } catch (JSONException e) {
                Log.w(ConfigBase.APP_LOG_TAG, "[MenuPopUp] bad item " + i + ": " + e.getMessage());
            }
        }
        popupWindow = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable lets touches outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Shows the column with its bottom on the anchor's top edge, moved by xOff and yOff from the
     * anchor's left.
     */
    public void showAtLocation(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Measuring with no limits gives the column's natural height before the popup has laid it
        // out.
        menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example: an anchor top at y = 1800, yOff = 0 and a column 300 px tall put the popup's
        // top at 1500.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + xOff,
                location[1] + yOff - menuLayout.getMeasuredHeight());
    }
}
