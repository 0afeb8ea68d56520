/*
 * Hosts the app's WebView on top of the command handling inherited from ActivityTest. setup copies
 * window values from the launch bundle, and setupWebView stores and configures the view and
 * exposes magicActivity and magicContext to page scripts. The loading, scrolling, long-click and
 * cache methods then use that stored view, so setupWebView must run first; setupCookie likewise
 * supplies the manager the setCookie overloads use. Refresh changes, activity results and picker
 * values leave as events through HelperWebView. pcall maps lower-cased command names onto these
 * methods before deferring to ActivityTest.pcall.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ActivityWebview extends ActivityTest {
	protected String 					homepage ;
	protected String 					parameter ;
	protected String 					defaultValue ;
	protected String 					config ;
	protected String 					options ;
	private WebView 					webView ;
	private CookieManager				cookieManager ;
	/**
	 * Set by customiseRefresh(boolean); this class never reads it.
	 */
	public boolean 						customiseRefresh	= false ;
	/**
	 * Empty when the back button is not customised, otherwise the value passed to customiseBack.
	 */
	public String 						customiseBackBtn 	= "";
	private boolean 					isChatWinOpen 		= false;
	
	public ActivityWebview( Activity activity ) 
	{
		super( activity );
	}
	
	@Override
	public void setup() {
		super.setup();
		Bundle bundle = getBundle();
		Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:setup] bundle:" + bundle );
		// Each key overwrites its field only when present, so missing keys leave the field as it
		// was (null at first); the getters below turn null or empty into "".
		if( bundle != null ) 
		{
			if( bundle.containsKey( "BUNDLE_WEBVIEW_HOMEPAGE" ) )
				homepage = bundle.getString( "BUNDLE_WEBVIEW_HOMEPAGE" );
			Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:setup] homepage:" + homepage );
			
			if( bundle.containsKey( "BUNDLE_WEBVIEW_PARAMETER" ) )
				parameter = bundle.getString( "BUNDLE_WEBVIEW_PARAMETER" );
			Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:setup] parameter:" + parameter );
			
			if( bundle.containsKey( "BUNDLE_WEBVIEW_DEFAULT" ) )
				defaultValue = bundle.getString( "BUNDLE_WEBVIEW_DEFAULT" );
			Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:setup] defaultValue:" + defaultValue );
			
			if( bundle.containsKey( "BUNDLE_WEBVIEW_OPTION" ) )
				options = bundle.getString( "BUNDLE_WEBVIEW_OPTION" );

			if( bundle.containsKey( "BUNDLE_WEBVIEW_CONFIG" ) )
				config = bundle.getString( "BUNDLE_WEBVIEW_CONFIG" );
		}
	}	
	
	/**
	 * Returns the URL unchanged; loadUrl sends every URL through it, so a subclass can override it
	 * to rewrite addresses.
	 */
	public String decorateURL( String url )
	{
		return url ;
	}	
	
	/**
	 * check whether it is apk file. If not, just load it. Otherwise, download it and install. 
	 * @param view <CODE>WebView</CODE>
	 * @param url apk file url.
	 */
	public void downloadAPK( WebView view , final String url  )
	{
		// Only URLs ending in .apk, in any case, are downloaded; anything else, an empty URL
		// included, is loaded into the given view without passing through decorateURL.
		if( !TextUtils.isEmpty( url ) && url.toLowerCase().endsWith( ".apk" ) ){
            String apkTag = ConfigBase.PILOT_TAGNAME.toLowerCase();
			// The lower-cased tag name goes before each ".apk", e.g. with tag pilot the path
			// dir/app.apk becomes dir/app-pilot.apk.
			String signedUrl = url.replace( ".apk" , "-" +apkTag+".apk");
			final Uri source = Uri.parse( signedUrl );
			// DownloadManager exists from API 9, so older devices, and any exception while
			// queuing, fall back to an ACTION_VIEW intent on the rewritten URL.
			if( Build.VERSION.SDK_INT > 8 )
			{
				try 
				{
					String apkName = signedUrl.substring( signedUrl.lastIndexOf( "/" ) + 1 ) ;
					// A stored lastVer is put before the extension of the saved file name:
					// app-pilot.apk with lastVer 3 becomes app-pilot.3.apk.
					String lastVer = magicContext.appStorageGet( "lastVer" , "" );
					if( !TextUtils.isEmpty( lastVer ) )
					{
						apkName = apkName.replace( ".apk" , "." + lastVer + ".apk");
					}
					DownloadManager.Request request = new DownloadManager.Request(source);
                    request.setDescription(activity.getString(ActivityResource.getIdByName(context,"string","msg_downloading")) + apkName);
					request.setTitle( apkName );
					// The media-scanner and completion-notification calls need API 11.
					if( Build.VERSION.SDK_INT >= 11 )
					{
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );					
					}
					request.setDestinationInExternalPublicDir( Environment.DIRECTORY_DOWNLOADS , apkName );	
					request.setMimeType( "application/vnd.android.package-archive" );
					request.setVisibleInDownloadsUi( true );
					final DownloadManager manager 	= (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
					final long referneceId 			= manager.enqueue(request);
					IntentFilter filter = new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE );
					BroadcastReceiver receiver = new BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							// ACTION_DOWNLOAD_COMPLETE is sent for every finished download, so
							// only the id returned by enqueue leads to the install intent; a
							// missing extra gives -1 and is ignored.
							long dwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
							if( referneceId == dwonloadID )
							{
								 try 
								 {
									 Intent install = new Intent( Intent.ACTION_VIEW );		 
									 Uri downloadFileUri = manager.getUriForDownloadedFile(referneceId);
									 install.setDataAndType( downloadFileUri , "application/vnd.android.package-archive");	
									 install.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
									 // The read grant lets the receiving installer open the
									 // content URI returned by getUriForDownloadedFile.
									 install.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
									 activity.startActivity( install );
								 }
								 catch( Exception e1 ) 
								 {
									// If the install intent cannot start, the rewritten URL goes
									// to whatever handles ACTION_VIEW for it.
									Intent origianlIntent = new Intent( Intent.ACTION_VIEW , source ); 
									activity.startActivity( origianlIntent );
								 }
							}
						}
						
					};
					activity.registerReceiver( receiver , filter);
				}
				catch( Exception e ) 
				{
					Intent intent = new Intent( Intent.ACTION_VIEW , source ); 
					activity.startActivity( intent );
				}
			} 
			else 
			{
				Intent intent = new Intent( Intent.ACTION_VIEW , source ); 
				activity.startActivity( intent );
			}			
		}
		else 
			view.loadUrl( url );
	}	
	
	public void setupCookie( CookieManager manager )
	{
		cookieManager = manager ;
        // setupCookie must run before the setCookie overloads; without it they throw inside their
        // try blocks and the cookie is silently dropped.
        cookieManager.setAcceptCookie(true);
	}
	public void setCookie( String key , String val )
	{
		String portalUrl = appConfig.getMainSiteCache();
        setCookie( portalUrl , key , val );
	}
	public void setCookie( String str ) 
	{
		try
		{
			String portalUrl = appConfig.getMainSiteCache();
			cookieManager.setCookie( portalUrl , str  );
		}
		catch( Exception e ){}
	}	
	public void setCookie( String url , String key , String val )
	{
		try 
		{
			// e.g. key sid and value 42 give "sid=42;path=/", so the cookie applies to every path
			// of that URL's site.
			cookieManager.setCookie( url , key +"=" + val+";path=/" );
		}
		catch ( Exception e ){}
	}	
	@Override
	public void refresh() 
	{
		super.refresh();
	}	
	public void clearWebViewCache()
	{
		if( webView != null )
			webView.clearCache( true );
	}	
	@Override
	public void cleanUp() 
	{
		super.cleanUp();
	}		
	
	
	
	public void loadUrl( String page )
	{
		Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:loadUrl] " + page );
		page = decorateURL( page );
		Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:loadUrl decorated] " + page );
		webView.loadUrl( page );
	}
	
	public void setupWebView( WebView webView ) 
    {
		this.webView = webView    ;	        
    	WebSettings webSettings = this.webView.getSettings();	
    	webSettings.setJavaScriptEnabled( true );
    	webSettings.setDomStorageEnabled(true);
    	webSettings.setDatabaseEnabled(true);
    	    	
    	webSettings.setBuiltInZoomControls( false );
    	webSettings.setSupportZoom( false );
    	webSettings.setUseWideViewPort( true );
    	webSettings.setAllowFileAccess(true);
    	// setAllowFileAccessFromFileURLs exists from API 16, so the setting is applied only there.
    	if( Build.VERSION.SDK_INT >= 16 )
    		webSettings.setAllowFileAccessFromFileURLs(false);        	
    	webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    	
    	// Page scripts reach these objects as globals under the given names, so renaming either
    	// breaks every page that calls them.
    	this.webView.addJavascriptInterface( magicActivity , "ESMS3Activity" );
    	this.webView.addJavascriptInterface( magicContext , "ESMS3Context" );
    	
    	// Web-contents debugging, a static switch that applies to every WebView in the process, is
    	// turned on only when a config name is set and the device is KitKat or newer.
    	if( !TextUtils.isEmpty( getConfigName() ) ) 
    	{
    		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
    			WebView.setWebContentsDebuggingEnabled(true);	
    	}
    }  
	public void addJavascriptInterface( Object obj , final String ns  )
	{
		this.webView.addJavascriptInterface( obj  , ns );
	}
	
	public void setLongClick( final boolean clickable )
	{
		webView.setLongClickable( clickable );
		webView.setOnLongClickListener( new View.OnLongClickListener() 
		{
		    @Override
		    public boolean onLongClick(View v) 
		    {
		        // Returning true consumes the long click, so when disabled the WebView's default
		        // long-press handling does not run; false lets it run.
		        return !clickable;
		    }
		});		
	}
	public void enableLongClick(){ this.setLongClick( true ); }
	public void disableLongClick(){ this.setLongClick( false ); }

	public void stopRefreshing() 
	{
		// The refresh methods do not touch the WebView; they only emit window events for whatever
		// listens through HelperWebView.
		HelperWebView.emitWinEvent( context , "WIN_API_EVENT_REFRESHED" , "" );
	}	
	public void disableRefresh() 
	{
		HelperWebView.emitWinEvent( context , "WIN_API_EVENT_REFRESH_DISABLE" , "" );
	}
	public void enableRefresh() 
	{
		HelperWebView.emitWinEvent( context , "WIN_API_EVENT_REFRESH_ENABLE" , "" );
	}	
	public void customiseRefresh( boolean isSupport ) 
	{
		// Besides storing the flag, it emits the same event as enableRefresh.
		customiseRefresh = isSupport ;
		HelperWebView.emitWinEvent( context , "WIN_API_EVENT_REFRESH_ENABLE" , "" );
	}
	public void customiseBack( String isCust ) 
	{
		// null, "" or exactly "false" clear the setting; any other value, "FALSE" included, is
		// kept as given.
		customiseBackBtn = TextUtils.isEmpty( isCust ) ||  isCust.equals("false")  ? "" :  isCust;
	}	
	public String isCustomiseBack() 
	{
		return customiseBackBtn ;
	}	
	public void scrollToBottom() 
	{
		// new Handler() binds to the calling thread's Looper, so the caller needs one; the scroll
		// to the bottom runs 800 ms later.
		new Handler().postDelayed( new Runnable()  
		{
			@Override
			public void run()
			{
				scrollTo( -1 );
			}			
		} , 800 );	
		
	}	

	/**
	 * Scrolls the page to the given height, or to the bottom when -1.
	 */
	public void scrollTo( final int h ) 
	{
		activity.runOnUiThread(new Runnable()
		{
            @Override
            public void run()
            {
            	// Content height is scaled by density into screen pixels before comparing. With
            	// density 2, content 1000 and window 800, the bottom is 2000 - 800 = 1200, and h =
            	// 300 scrolls to 600. A page that fits, or h of 0, leaves height not above 0 and
            	// nothing scrolls.
            	float ratio 		= activity.getResources().getDisplayMetrics().density;
        		int pageHeight 		= (int) (webView.getContentHeight() * ratio);
        		int winHeight 		= webView.getHeight();
        		int height 			= -1 ;
        		if( h == -1 )
        		{
        			if( pageHeight > winHeight ) 
        			{
        				height = pageHeight - winHeight ;
        			}
        		}
        		else 
        		{
        			height = (int) ( h * ratio );
        		}
        		
        		if( height > 0 ) 
        		{
        			webView.scrollTo( 0 , height );
        		}
            }
		});		
		
	}	
	public void scrollTo( String h ) 
	{
		int toHeight = -1 ;
		try
		{
			// Anything that is not a base-10 integer, null included, leaves -1, which scrolls to
			// the bottom after the same 800 ms delay.
			toHeight = Integer.parseInt( h , 10 );
		}
		catch( Exception e ){}
		final int height = toHeight ;
		new Handler().postDelayed( new Runnable()  
		{
			@Override
			public void run()
			{
				scrollTo( height );
			}			
		} , 800 );
	}	
	/**
	 * These getters never return null: a missing or empty value becomes "".
	 */
	public String getWinOption() 
	{
		String value =  TextUtils.isEmpty( options ) ? "" : options ;
		Log.v( ConfigBase.APP_LOG_TAG , "[ActivityWebview:getWinOption] = " + value );
		return value ;
	}	
	public String getWinConfig() 
	{
		String value =  TextUtils.isEmpty( config ) ? "" : config ;
		Log.v( ConfigBase.APP_LOG_TAG , "[ActivityWebview:getWinConfig] = " + value );
		return value ;
	}		
	public void setWinParam( String param ) 
	{
		// null is stored as "", while the log shows the raw argument.
		parameter = TextUtils.isEmpty( param ) ? "" : param ;
		Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:setWinParam] = " + param );
	}	
	public String getWinParam() 
	{
		String value =  TextUtils.isEmpty( parameter ) ? "" : parameter ;
		Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:getWinParam] = " + value );
		return value ;
	}
	public String getWinDefault() 
	{
		String value =  TextUtils.isEmpty( defaultValue ) ? "" : defaultValue ;
		Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:getWinDefault] = " + value );
		return value ;
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without extras, page and param carry the request and result codes as text, e.g. "7" and
		// "-1". With extras they take the bundle's homepage and parameter, "" when a key is
		// missing. page_return is emitted before the switch for every result.
		String page 	= requestCode + "";
		String param 	= resultCode  + "";
		final String PAGE_RETURN = "page_return";
		if( data != null ) 
		{
			Bundle oBundle = data.getExtras();
			Log.d( ConfigBase.APP_LOG_TAG , "[ActivityWebview:onActivityResult] oBundle = " + oBundle );
			if( oBundle != null )
			{
				page 	= oBundle.getString( "BUNDLE_WEBVIEW_HOMEPAGE" ,"" );
				param 	= oBundle.getString( "BUNDLE_WEBVIEW_PARAMETER" ,"" );
			}
		}
		HelperWebView.emitAppEvent( context , "invokeAction" , PAGE_RETURN , page , param );

		switch ( requestCode ) 
		{
			// date picker result
			case 7:
				if (data != null) {
	                if (data.hasExtra("data")) {
	                	Bundle bundleRet = data.getBundleExtra( "data" );
	                	String tag 		= bundleRet.getString( "tag" );
	                    String day 		= bundleRet.getString( "day" );
	                    String month 	= bundleRet.getString( "month" );
	                    String year 	= bundleRet.getString( "year" );
	                    // Parts are joined as year/month/day exactly as received; no padding is
	                    // added.
	                    HelperWebView.emitAppEvent( context , "invokeAction" , "fill_date" , tag , year+"/"+month+"/"+day );
	                }
	            }
				break;			
			// time picker result
			case 8:
				if (data != null) {
	                if (data.hasExtra("data")) {
	                	Bundle bundleRet	= data.getBundleExtra( "data" );
	                	String tag 			= bundleRet.getString( "tag" );
	                	String hour 		= bundleRet.getString( "hour" );
	                    String minute 		= bundleRet.getString( "minute" );
	                    // e.g. hour 9 and minute 5 are sent as "9:5", unpadded.
	                    HelperWebView.emitAppEvent( context , "invokeAction" , "fill_time" , tag , hour+":"+minute );
	                }
	            }
				break;				
	        default :
	        	break;
		}
	}	
	/**
	 * Names not matched here, including ActivityTest's such as clicknativebyid, reach
	 * ActivityTest.pcall through super.pcall; only getwinparam and getwindefault return a value.
	 */
	protected String pcall( String event ,  String... args )
	{
		String returnValue = "";
		boolean processed  = true ;
		event = event.toLowerCase();
		if( !TextUtils.isEmpty( event ) ) 
		{
			if( event.equals("scrolltobottom") )
			{
				scrollToBottom();
			}
			else if( event.equals( "enablelongclick" ) )
			{
				enableLongClick();
			}
			else if( event.equals( "disablelongclick" ) )
			{
				disableLongClick();
			}
			else if( event.equals( "stoprefreshing" ) ) 
			{
				stopRefreshing();
			}
			else if( event.equals( "customiserefresh" ) ) 
			{
				// Arguments are ignored and true is always passed.
				customiseRefresh(true);
			}
			else if( event.equals( "customiseback" ) && args.length == 1 ) 
			{
				customiseBack( args[0] );
			}
			else if( event.equals( "customiseback" ) && args.length == 0 ) 
			{
				// With no argument the setting is cleared, the same as passing "false".
				customiseBack( "false" );
			}
			else if( event.equals( "disablerefresh" ) ) 
			{
				disableRefresh();
			}
			else if( event.equals( "enablerefresh" ) ) 
			{
				enableRefresh();
			}
			else if( event.equals( "scrollto" ) && args.length == 1  ) 
			{
				scrollTo( args[0] );
			}
			else if( event.equals( "clearcache" ) ) 
			{
				clearWebViewCache();
			}
			else if( event.equals( "getwinparam" ) ) 
			{
				returnValue = getWinParam();
			}
			else if( event.equals( "setwinparam" ) && args.length == 1 ) 
			{
				setWinParam( args[0] );
			}
			else if( event.equals( "getwindefault" ) ) 
			{
				returnValue = getWinDefault();
			}		
			else
				processed = false ;
		}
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
