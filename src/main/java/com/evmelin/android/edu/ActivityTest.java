/*
 * Drives an activity's native widgets from string commands. pcall sends a lowercased command name
 * with a fixed argument count to a helper, and passes anything else to the base class. The helpers
 * find views either by walking the whole window view tree or by resolving a resource id name in
 * the app package. They then post the click or text change to the UI thread through runOnUiThread.
 * confirmPerform acts on the shared confirmDialog field only when that field is set.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityTest extends ActivityBase {

	public ActivityTest(Activity act) {
		super(act);
	}

	//Override 

	@Override
	public void setup() {
		super.setup();
	}

	@Override 
	public void refresh() {
		super.refresh();
	}

	/**
	 * A known name with the wrong number of params falls through to super.pcall. An empty name
	 * counts as handled and does nothing.
	 */
	protected String pcall(String method, String... params) {
		method = method.toLowerCase();
		boolean handled = false;
		if (TextUtils.isEmpty(method)) {
			handled = true;
		} else {
			if (method.equals("clicknativebyid") && params.length == 1) {
				handled = true;
				clickNativeById(params[0]);
			} else if (method.equals("clicknativebytext") && params.length == 1) {
				handled = true;
				clickNativeByText(params[0]);
			} else if (method.equals("confirmperform") && params.length == 1) {
				handled = true;
				confirmPerform(params[0]);
			} else if (method.equals("editnativebyid") && params.length == 2) {
				handled = true;
				editNativeById(params[0], params[1]);
			}
		}
		String retval = "";
		// Handled commands always return "" and are only reported through pcallDebug.
		if (handled) {
			super.pcallDebug(method, retval, params);
		} else {
			retval = super.pcall(method, params);
		}
		return retval;
	}

	//Non-override
	 
	public ArrayList<View> getNativeViews() { 
        return getViewChildren(activity.getWindow().getDecorView());
	}

	/**
	 * Walks depth-first in pre-order: each child is added before its own descendants, and the
	 * starting view itself is left out. For a decor view holding A, where A holds B, the result is
	 * [A, B]. A view that is not a ViewGroup yields an empty list.
	 */
	private ArrayList<View> getViewChildren(View v) {
		ArrayList<View> list = new ArrayList<View>();
	    if( v instanceof ViewGroup ) {
	        ViewGroup vg = (ViewGroup)v;
	        for( int i = 0; i < vg.getChildCount(); i++ ) {
	            View child = vg.getChildAt( i );
	            list.add( child );
	            list.addAll( getViewChildren( child ) );
	        }
	    }
	    return list;
	}

	private void confirmPerform (final String isPositive) {
		if (confirmDialog != null && !TextUtils.isEmpty(isPositive)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The button is chosen by whether the argument equals "TRUE" ignoring case;
					// any other non-empty string selects the other button.
					confirmDialog.getButton(isPositive.toUpperCase().equals("TRUE") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
				}
			});
		}
	}

	public void clickNativeByText(String text) { 
		final ArrayList<View> views = getNativeViews();

		// "CONFIRM::TRUE" is stripped to "TRUE" and handed to confirmPerform, and no view search
		// is done.
		if (text != null && (text.equals("CONFIRM::TRUE") || text.equals("CONFIRM::FALSE"))) {
			confirmPerform(text.replace("CONFIRM::", ""));
		} else {
			// The loop does not stop at a match, so every matching view in the tree gets its own
			// click.
			for(int i = 0; i < views.size(); i++) {

				View view=views.get(i);
				Log.d(appConfig.APP_LOG_TAG, "Parsing view...");

				// Button and EditText both extend TextView, so they must be tested before the
				// TextView branch. EditText views are only logged, never clicked.
				if(view instanceof Button) { 
					final Button btn = (Button)view;
					Log.d(appConfig.APP_LOG_TAG, "Button:" + btn.getText() + " isClickable:" + btn.isClickable());
					if (btn.getText().equals(text)) {
						Log.d(appConfig.APP_LOG_TAG, " will perform click");
						activity.runOnUiThread(new Runnable() {
							public void run() {
								btn.performClick();
							}
						});
					}

				} else if (view instanceof EditText) {
					EditText edt = (EditText)view;
					Log.d(appConfig.APP_LOG_TAG, "EditText:" + edt.getText() + " isFocusable:" + edt.isFocusable());
		        }else if(view instanceof TextView) { 
					final TextView textView = (TextView)view;
					Log.d(appConfig.APP_LOG_TAG, "TextView:" + textView.getText() + " isClickable:" + textView.isClickable());
				    if (textView.isClickable() && textView.getText().equals(text)) {
						Log.d(appConfig.APP_LOG_TAG, " will perform click");
						activity.runOnUiThread(new Runnable() {
							public void run() {
								textView.performClick();
							}
						});
					}

		        }else if (view instanceof ImageView) {
					Log.d(appConfig.APP_LOG_TAG, "ImageView");
				}else if (view instanceof LinearLayout) {
					final LinearLayout linearLayout = (LinearLayout)view;
					ArrayList<View> texts = new ArrayList<View>();
					// Fills texts with views under this layout that show the text. The layout is
					// clicked only if it is clickable and at least one such view was found.
					linearLayout.findViewsWithText(texts, text, TextView.FIND_VIEWS_WITH_TEXT);
					Log.d(appConfig.APP_LOG_TAG, "LinearLayout size:" + texts.size() + " isClickable:" + linearLayout.isClickable());
				    if (texts.size() > 0 && linearLayout.isClickable()) {
						Log.d(appConfig.APP_LOG_TAG, " will perform click");
						activity.runOnUiThread(new Runnable() {
							public void run() {
								linearLayout.performClick();
							}
						});
					}

		        }else if (view instanceof RelativeLayout) {
					RelativeLayout relativeLayout = (RelativeLayout)view;
					Log.d(appConfig.APP_LOG_TAG, "RelativeLayout isClickable:" + relativeLayout.isClickable());
				}

		    }
		}

    }

    public void clickNativeById(String idName) {
		// getIdentifier returns 0 when the app package has no id of that name, so the id > 0 check
		// skips unknown names.
		int id = context.getResources().getIdentifier(idName, "id", context.getApplicationInfo().packageName);
		if (id > 0) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// findViewById returns null when the current layout has no such view; the
						// resulting exception is caught and logged.
						View view = activity.findViewById(id);
						if (view.isClickable()) {
							view.performClick();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(appConfig.APP_LOG_TAG, "ActivityBase:clickNative Exception" + e.getMessage());
					}
				}
			});
		}           
    }

    public void editNativeById(String id, final String text) {
		final int resid = context.getResources().getIdentifier(id, "id", context.getApplicationInfo().packageName);
		if (resid > 0) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// A view that is not an EditText makes the cast throw, which is caught and
						// logged. Otherwise the text is set only when the field is enabled and
						// shown on screen.
						EditText ed = (EditText) activity.findViewById(resid);
						if (ed.isEnabled() && ed.isShown()) {
							ed.setText(text);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(appConfig.APP_LOG_TAG, "ActivityBase:editNativeById Exception" + e.getMessage());
					}
				}
			});
		}
    }
}
