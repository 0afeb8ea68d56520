/*
 * Drives the activity's native widgets from string commands. getNativeViews flattens the window's
 * view tree. clickNativeByText scans that list for matching widgets, clickNativeById and
 * editNativeById resolve an id name to one view, and confirmPerform presses a button of the
 * inherited confirmDialog. pcall maps lower-cased command names with exact argument counts onto
 * these methods and passes anything else to the superclass. Clicks and text changes are posted
 * with runOnUiThread, so a caller on another thread only queues them.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.app.Dialog;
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
	public ActivityTest(Activity activity) {
		super(activity);
	}
	@Override
	public void setup() {
		super.setup();
	}
	@Override
	public void refresh() {
		super.refresh();
	}
	
	/**
	 * The walk starts at the window's decor view, so every view attached to the window is returned
	 * except the decor view itself.
	 */
	public ArrayList<View> getNativeViews() 
	{
		View v = activity.getWindow().getDecorView();
		return getViewChildren( v );
	}
	
	/**
	 * Depth-first pre-order: each child is added before its descendants, e.g. a decor holding A,
	 * where A holds B and C, gives [A, B, C]. A view that is not a ViewGroup gives an empty list.
	 */
	private ArrayList<View> getViewChildren(View view) 
	{
	    ArrayList<View> children = new ArrayList<View>();
	    if (view instanceof ViewGroup) {
		    ViewGroup parent = (ViewGroup) view;
		    for (int c = 0; c < parent.getChildCount(); c++) {
		        View child = parent.getChildAt(c);
		        children.add( child );
		        children.addAll( getViewChildren(child) );
		    }
	    }
	    return children;
	}	
	
	private void confirmPerform(final String isPositive)
	{
		// Nothing happens when no dialog is held or the argument is null or empty; the comparison
		// below ignores case.
		if( confirmDialog != null && !TextUtils.isEmpty( isPositive ) ) 
			activity.runOnUiThread(new Runnable()
			{
	            @Override
	            public void run()
	            {
	            	confirmDialog.getButton( isPositive.toUpperCase().equals( "TRUE" ) ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_POSITIVE ).performClick();
	            }
			});	
	}
	public void clickNativeByText( final String content )
	{
		ArrayList<View> views = getNativeViews();
		// Only the exact strings CONFIRM::TRUE and CONFIRM::FALSE go to confirmPerform, with the
		// prefix removed. Any other text, null included, is matched against the views, and the
		// loop does not stop at a match, so every matching view is clicked.
		if( content != null && ( content.equals("CONFIRM::TRUE") || content.equals("CONFIRM::FALSE") ))
		{
			confirmPerform( content.replace("CONFIRM::", "") );
		}
		else 
		{
			for( int i = 0 ; i < views.size() ; i++ )
			{
				View view = views.get( i );
				Log.d( ConfigBase.APP_LOG_TAG , "Parsing view...");
				// Button and EditText are tested before TextView because both are TextView
				// subclasses and would otherwise take its branch; unlike the TextView branch, a
				// Button is clicked without an isClickable check.
				if( view instanceof Button ) 
				{
					final Button btn = (Button)view;
					Log.d( ConfigBase.APP_LOG_TAG , "Button:" + btn.getText() + " isClickable:" + btn.isClickable() );
					if( btn.getText().equals( content ) )
					{
						Log.d( ConfigBase.APP_LOG_TAG , " will perform click");
						activity.runOnUiThread(new Runnable()
			            {
			                @Override
			                public void run()
			                {
			                	btn.performClick();
			                }
						});
						
					}
				}
				else if( view instanceof EditText ) 
				{
					EditText edit = (EditText)view;
					Log.d( ConfigBase.APP_LOG_TAG , "EditText:" + edit.getText() + " isFocusable:" + edit.isFocusable() );
				}
				else if( view instanceof TextView ) 
				{
					final TextView text = (TextView)view;
					Log.d( ConfigBase.APP_LOG_TAG , "TextView:" + text.getText() + " isClickable:" + text.isClickable() );
					if( text.isClickable() && text.getText().equals( content ) ) 
					{
						Log.d( ConfigBase.APP_LOG_TAG , " will perform click");
						activity.runOnUiThread(new Runnable()
			            {
			                @Override
			                public void run()
			                {
			                	text.performClick();
			                }
						});
					}
				}			
				else if( view instanceof ImageView )
				{
					Log.d( ConfigBase.APP_LOG_TAG , "ImageView");
				}
				else if( view instanceof LinearLayout ) 
				{
					final LinearLayout layout = (LinearLayout)view;
					ArrayList<View> outViews = new ArrayList<View>();
					// FIND_VIEWS_WITH_TEXT matches case-insensitive substrings in the layout and
					// its descendants, so a clickable outer layout is clicked when any nested view
					// shows the text, and nested matches may be clicked in the same pass.
					layout.findViewsWithText( outViews , content , View.FIND_VIEWS_WITH_TEXT);
					Log.d( ConfigBase.APP_LOG_TAG , "LinearLayout size:" + outViews.size() + " isClickable:" + layout.isClickable());
					if( outViews.size() > 0 ) 
					{
						if( layout.isClickable() ) 
						{
							Log.d( ConfigBase.APP_LOG_TAG , " will perform click");
							activity.runOnUiThread(new Runnable()
				            {
				                @Override
				                public void run()
				                {
				                	layout.performClick();
				                }
							});
						}
					}
				}
				else if( view instanceof RelativeLayout ) 
				{
					final RelativeLayout layout = (RelativeLayout)view;	
					Log.d( ConfigBase.APP_LOG_TAG , "RelativeLayout isClickable:" + layout.isClickable());
				}
			}				
		}				
	}
	public void clickNativeById( final String strId )
	{
    	// getIdentifier returns 0 for a name that is not an id in the app's package, so unknown
    	// names are skipped silently.
    	final int id = context.getResources().getIdentifier(strId, "id", context.getApplicationInfo().packageName);
    	if( id > 0 )
    	{
        	activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                	try 
                	{
                		View view = activity.findViewById(id);
                		// A missing view makes findViewById return null; the NullPointerException
                		// is caught and logged below.
                		if (view.isClickable())
                			view.performClick();
                	}
                	catch( Exception ex )
                	{
                		ex.printStackTrace();
                		Log.d( ConfigBase.APP_LOG_TAG , "ActivityBase:clickNative Exception" + ex.getMessage());
                	}
                }
            });
    	}
	}	
	public void editNativeById( final String strId , final String value )
	{
    	final int id = context.getResources().getIdentifier(strId, "id", context.getApplicationInfo().packageName);
    	if( id > 0 )
    	{
        	activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                	try 
                	{
                		// A view that is not an EditText throws ClassCastException and a missing
                		// one NullPointerException, both caught; text is set only while the field
                		// is enabled and shown.
                		EditText view = (EditText)activity.findViewById(id);
                		if ( view.isEnabled() && view.isShown() )
                			view.setText( value );
                	}
                	catch( Exception ex )
                	{
                		ex.printStackTrace();
                		Log.d( ConfigBase.APP_LOG_TAG , "ActivityBase:editNativeById Exception" + ex.getMessage());
                	}
                }
            });
    	}
	}	
	protected String pcall( String event ,  String... args )
	{
		String returnValue = "";
		boolean processed  = true ;
		// Lower-casing makes names case-insensitive. A known name with the wrong argument count,
		// such as editnativebyid with one argument, is not processed and goes to super.pcall.
		event = event.toLowerCase();
		if( !TextUtils.isEmpty( event ) ) 
		{
			if(  event.equals("clicknativebyid") && args.length == 1 )
			{
				clickNativeById( args[0] );
			}
			else if( event.equals("clicknativebytext") && args.length == 1 )
			{
				clickNativeByText( args[0] );
			}
			else if( event.equals("confirmperform") && args.length == 1 )
			{
				confirmPerform( args[0] );
			}
			else if(  event.equals("editnativebyid") && args.length == 2 )
			{
				editNativeById( args[0] , args[1] );
			}
			else
				processed = false ;
		}
		// An empty event skips the branch but leaves processed true, so it is only logged; every
		// command handled here returns "".
		if( processed )
		{
			super.pcallDebug( event , returnValue , args );
		}
		else
		{
			returnValue =  super.pcall( event , args ); 
		}
		return returnValue ;
	}	
}
