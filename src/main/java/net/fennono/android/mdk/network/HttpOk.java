/*
 * Sends GET and POST requests and opens WebSockets using OkHttp. The get and post overloads funnel
 * into request. request puts parameters into the query for GET or into a form body for POST, adds
 * the userAgent and cookie fields plus caller headers, and runs the call synchronously. Each call
 * builds its own OkHttpClient.
 */
package net.fennono.android.mdk.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.fennono.android.mdk.MDK;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class HttpOk extends NetworkBase {
	/**
	 * Values are in seconds and are used only by createWS.
	 */
	public static final int WEBSOCKET_TIMEOUT_READ = 8;
    public static final int WEBSOCKET_TIMEOUT_WRITE = 8;
    public static final int WEBSOCKET_TIMEOUT_CONNECT = 8;
	public static final String APP_MDK_NAMESPACE = "net.okhttp";
    private static int maxRedirection = 9;

    // 静态的SSL验证消息
    private static TrustManager[] trustAllCerts;
    private static SSLContext sslContext;
    private static SSLSocketFactory sslSocketFactory;
    private static HostnameVerifier hostnameVerifier;

	static {
		try {
            trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};

            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();

            hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
		}
	}

	public HttpOk(Context context) {
		super(context);
	}

	public HttpOk(Activity activity) {
		super(activity);
	}

	private String userAgent = "Hi Magic! Android HTTP Client (MDK 1.0)";

	public void setUserAgent(String useragent) {
		userAgent = useragent;
		sendWebViewEvent("net.okhttp.setUserAgent", userAgent);
	}

	private String cookie = "";

	public void setCookie(String value) {
		cookie = value;
		sendWebViewEvent("net.okhttp.setCookie", cookie);
	}

	public static void checkin(MDK mdk) {
		mdk.register(APP_MDK_NAMESPACE, new HttpOk(mdk.activity == null ? mdk.context : mdk.activity));
	}

	public String get(String url) {
		return get(url, null);
	}

	public String get(String url, HashMap<String, String> getDatas) {
		return get(url, getDatas, null);
	}

	public String get(String url, HashMap<String, String> getDatas, HashMap<String, String> headers) {
		return request("get", url, getDatas, headers);
	}
	/**
	 * Builds a GET request and a new client with 8-second read, write and connect timeouts.
	 * newWebSocket connects asynchronously and reports to the listener; the returned WebSocket is
	 * used to send and close.
	 */
	public WebSocket createWS(String url, WebSocketListener listener)
	{
        Request request = new Request.Builder().get().url(url).build();
        OkHttpClient client = new OkHttpClient.Builder()
        		.readTimeout(WEBSOCKET_TIMEOUT_READ, TimeUnit.SECONDS)
				.writeTimeout(WEBSOCKET_TIMEOUT_WRITE,TimeUnit.SECONDS)
				.connectTimeout(WEBSOCKET_TIMEOUT_CONNECT, TimeUnit.SECONDS)
				.build();
		return client.newWebSocket(request, listener);
	}
	public String request(String method, String url, HashMap<String, String> params, HashMap<String, String> headers) {
        // HttpUrl.parse returns null for a malformed or non-http(s) url, so newBuilder then throws
        // NullPointerException to the caller; this happens outside the try.
        HttpUrl.Builder httpUrl = HttpUrl.parse(url).newBuilder();
        FormBody.Builder formBuilder = new FormBody.Builder();

		if (params != null) {
			for (String key : params.keySet()) {
				if(method.equalsIgnoreCase("get"))
				{
					httpUrl.addQueryParameter(key, params.get(key));
				}
				else if(method.equalsIgnoreCase("post"))
				{
					formBuilder.add(key, params.get(key));
				}
			}
		}

        // header() replaces earlier values of the same name, so caller headers can override
        // user-agent and Cookie.
        Request.Builder builder = new Request.Builder().url(httpUrl.build()).header("user-agent", userAgent);
        if (!TextUtils.isEmpty(cookie)) {
            builder.header("Cookie", cookie);
        }

        if(headers != null){
			for (String key : headers.keySet()) {
				builder.header(key, headers.get(key));
			}
		}

		// GET gets a null body as OkHttp requires, and any other method gets the form body, which
		// may be empty. The method name is upper-cased, e.g. "post" becomes "POST".
		Request request = builder.method(method.toUpperCase(), method.equalsIgnoreCase("get") ? null : formBuilder.build()).build();

		// Only the 4-second read timeout is set, so connect and write use OkHttp's defaults.
		OkHttpClient client = new OkHttpClient
				.Builder()
				.readTimeout(4, TimeUnit.SECONDS)
				.build();
		Call call = client.newCall(request);
		String result = null;
		try {
			// The body is returned for any status, including error codes. Exceptions are swallowed
			// and leave result null.
			result = call.execute().body().string();
		} catch (Exception e) {
			e.getMessage();
		}

		return result;
	}

	public String post(String url) {
		// A null map still sends a POST, because request then builds an empty form body.
		return post(url, null);
	}

	public String post(String url, HashMap<String, String> postDatas) {
		return post(url, postDatas, null);
	}

	public String post(String url, HashMap<String, String> postDatas, HashMap<String, String> headers) {
		return request("post", url, postDatas, headers);
	}
}
