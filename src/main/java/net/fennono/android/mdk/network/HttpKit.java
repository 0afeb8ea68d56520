/*
 * Sends HTTP GET, POST, multipart upload and file download requests, and reports results to the
 * web view through sendWebViewEvent. The get and post overloads funnel into request. request
 * builds a fresh client per call through getHttpClient, applies the shared userAgent and cookie
 * fields via requestHttp, and follows 301/302 redirects by recursion. The JSON-string upload
 * overload turns its arguments into maps before calling the map-based upload. Failures are
 * swallowed and show up as null data, a null result or a false return rather than as exceptions.
 */
package net.fennono.android.mdk.network;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.fennono.android.mdk.MDK;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpKit extends NetworkBase {
	public static final String APP_MDK_NAMESPACE = "net.http";
	/**
	 * request starts at count 0 and recurses only while count < 9, so at most nine redirects are
	 * followed; the next one yields null data.
	 */
	private static int maxRedirection = 9;

	// 静态的SSL验证消息
	private static SSLSocketFactoryEx sslFactory;

	static {
		// Loading with a null stream and a null password creates an empty in-memory keystore. Any
		// exception is swallowed and leaves sslFactory null.
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			sslFactory = new SSLSocketFactoryEx(trustStore);
		} catch (Exception e) {
		}
	}

	public HttpKit(Context context) {
		super(context);
	}

	public HttpKit(Activity activity) {
		super(activity);
	}

	@Override
	public HashMap<String, String> parseBizJOSN(String bizJson) {

		HashMap<String, String> result;

		result = new HashMap<String, String>();

		// With null or empty input the result is data null, errmsg "EMPTY DATA" and errcode "1".
		// Valid JSON without an "errcode" key also keeps "1".
		String data = null;
		String errmsg = "EMPTY DATA";
		String errcode = "1";
		if (!TextUtils.isEmpty(bizJson)) {
			try {
				JSONObject jsonObject = new JSONObject(bizJson);

				if (jsonObject.has("data")) {
					data = jsonObject.getString("data");
				}

				if (jsonObject.has("errmsg")) {
					errmsg = jsonObject.getString("errmsg");
				}

				if (jsonObject.has("errcode")) {
					// getInt throws JSONException for a non-numeric value; errmsg is then replaced
					// by the format message, while data read just before is kept.
					errcode = jsonObject.getInt("errcode") + "";
				}
			} catch (JSONException e) {
				errmsg = "Wrong data format";
			}
		}

		result.put("data", data);
		result.put("errmsg", errmsg);
		result.put("errcode", errcode);

		return result;
	}

	private String userAgent = "Hi Magic! Android HTTP Client (MDK 1.0)";

	/**
	 * The new value takes effect on the next request, because requestHttp reads the field on every
	 * call.
	 */
	public void setUserAgent(String useragent) {
		userAgent = useragent;
		sendWebViewEvent("net.http.setUserAgent", userAgent);
	}

	private String cookie = "";

	/**
	 * The value is sent as one Cookie header only when it is non-empty. Cookies in responses are
	 * not stored back into this field.
	 */
	public void setCookie(String value) {
		cookie = value;
		sendWebViewEvent("net.http.setCookie", cookie);
	}

	public static void checkin(MDK mdk) {
		mdk.register(APP_MDK_NAMESPACE, new HttpKit(mdk.activity == null ? mdk.context : mdk.activity));
	}

	/**
	 * 文件下载<br>
	 * 
	 * @param url
	 * @param filePath
	 * @param fileName
	 * @return
	 */
	public boolean download(String url, String filePath, String fileName) {
		HttpURLConnection conn = null;
		InputStream inStream = null;
		OutputStream os = null;
		try {
			String sep = "/";

			if ((!filePath.endsWith("/")) || (!filePath.endsWith("\\"))) {
				filePath += sep;
			}

			// filePath is taken as relative to the external storage root, and fileName is appended
			// to it.
			filePath = Environment.getExternalStorageDirectory() + sep + filePath;

			makeDir(filePath);
			File file = new File(filePath + fileName);
			// An existing file is deleted before the copy, so a failed download leaves an empty or
			// partial file rather than the old one.
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();
			URL downloadUrl = new URL(url);
			conn = (HttpURLConnection) downloadUrl.openConnection();
			// For HTTP error statuses getInputStream throws IOException; the catch below swallows
			// it and the method returns false.
			inStream = conn.getInputStream();
			os = new FileOutputStream(file);
			final int bufferSize = 4096;
			byte[] bytes = new byte[bufferSize];
			int len = 0;

			while ((len = inStream.read(bytes)) > 0) {
				os.write(bytes, 0, len);
			}

			os.flush();

			return true;
		} catch (Exception e) {
		} finally {
			// This cleanup runs after the return in the try as well, so the streams are closed and
			// the connection dropped on both success and failure; close errors are ignored.
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return false;
	}

	public String get(String url) {
		return get(url, null);
	}

	public String get(String url, HashMap<String, String> getDatas) {
		return get(url, getDatas, null);
	}

	public String get(String url, HashMap<String, String> getDatas, HashMap<String, String> headers) {
		String responseData = null;
		StringBuilder dataBuilder = new StringBuilder();

		if (getDatas != null) {
			String flag = "?";

			if (url.indexOf(flag) != -1) {
				flag = "&";
			}

			for (String key : getDatas.keySet()) {
				try {
					String value = getDatas.get(key);

					dataBuilder.append(flag + URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(value, "utf-8"));

					flag = "&";
				} catch (UnsupportedEncodingException e) {
				}
			}

			url = url + dataBuilder.toString();
		}

		// A null postDatas makes request issue a GET. data is the body on 200, "" when no client
		// could be built, and null on other statuses or errors.
		responseData = (String) request(url, null, headers, 0).get("data");

		// android @JAVA-WEBVIEW-JS 事件
		sendWebViewEvent("net.http.get", responseData);

		return responseData;
	}

	public String post(String url) {
		// An empty map rather than null is passed, so request still sends a POST, with an empty
		// form body.
		return post(url, new HashMap<String, String>());
	}

	public String post(String url, HashMap<String, String> postDatas) {
		return post(url, postDatas, null);
	}

	public String post(String url, HashMap<String, String> postDatas, HashMap<String, String> headers) {
		String responseData = (String) request(url, postDatas, headers, 0).get("data");

		// android @JAVA-WEBVIEW-JS 事件
		sendWebViewEvent("net.http.post", responseData);

		return responseData;
	}

	/**
	 * user-agent and cookie are set first, then caller headers via setHeader, so a caller header
	 * with the same name can replace them. Returns null if execution throws, and callers treat
	 * that as no response.
	 */
	private HttpResponse requestHttp(HttpClient httpClient, HttpRequestBase httpRequest, HashMap<String, String> headers) {
		HttpResponse httpResponse = null;

		try {
			httpRequest.setHeader("user-agent", userAgent);

			if (!TextUtils.isEmpty(cookie)) {
				httpRequest.setHeader("Cookie", cookie);
			}
			if (headers != null) {
				for (String key : headers.keySet()) {
					String value = headers.get(key);
					httpRequest.setHeader(key, value);
				}
			}

			// 由httpClient执行该请求
			httpResponse = httpClient.execute(httpRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpResponse;
	}

	/**
	 * The result always holds "data", "code" and "header". If no client can be built it is
	 * returned with data "" and code 0, which differs from the null data used for failures.
	 */
	public HashMap<String, Object> request(String url, HashMap<String, String> postDatas, HashMap<String, String> headers, int count) {
		HashMap<String, Object> result = new HashMap<String, Object>();

		result.put("data", "");
		result.put("code", 0);
		result.put("header", new HashMap<String, String>());

		try {
			HttpClient httpClient = getHttpClient();

			if (httpClient == null) {
				return result;
			}

			HttpRequestBase httpRequest;

			// Only null selects GET; any map, even an empty one, selects POST with a UTF-8 form
			// body.
			if (postDatas == null) {
				httpRequest = new HttpGet(url);
			} else {
				httpRequest = new HttpPost(url);

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				for (String key : postDatas.keySet()) {
					String value = postDatas.get(key);

					params.add(new BasicNameValuePair(key, value));
				}

				((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}

			HttpResponse response = requestHttp(httpClient, httpRequest, headers);

			if (response == null) {
				result.put("data", null);
				return result;
			}

			// Headers are copied into a HashMap, so for a repeated header name only the last value
			// is kept.
			Header[] headerArray = response.getAllHeaders();
			HashMap<String, String> headerHashMap = (HashMap<String, String>) result.get("header");

			for (int i = 0; i < headerArray.length; i++) {
				Header header = headerArray[i];
				headerHashMap.put(header.getName(), header.getValue());
			}

			// 检验返回状态合法
			int code = response.getStatusLine().getStatusCode();

			result.put("code", code);

			if (code == HttpStatus.SC_OK) {
				// The body is decoded as UTF-8; carriage returns are removed and tabs become
				// single spaces.
				String body = EntityUtils.toString(response.getEntity(), "UTF8").replaceAll("[\r]", "").replaceAll("[\t]", " ");

				result.put("data", body);

				return result;
			}

			// The redirect is followed with the same postDatas and headers, so a POST is sent
			// again to the new location. The recursive call builds a new result, so earlier hops'
			// headers are dropped. If Location is missing, data stays "" with the status code set.
			if (code == HttpStatus.SC_MOVED_PERMANENTLY || code == HttpStatus.SC_MOVED_TEMPORARILY) {
				if (count < maxRedirection) {
					// 从头中取出转向的地址
					Header locationHeader = response.getFirstHeader("Location");

					if (locationHeader != null) {
						String location = locationHeader.getValue();

						return request(location, postDatas, headers, count + 1);
					}
				} else {
					result.put("data", null);
				}

				return result;
			}

			// Any other status gives null data, while the code and headers stay in the result.
			result.put("data", null);

			Log.d("MDK", "[HttpKit:request]" + url + " response code : " + code);
		} catch (Exception e) {
			result.put("data", null);

			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A new client and connection manager are built on every call, so connections are not reused
	 * across requests. HTTPS uses the default SSL socket factory with browser-compatible hostname
	 * checks.
	 */
	private HttpClient getHttpClient() {
		DefaultHttpClient httpClient = null;

		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUseExpectContinue(params, true);
			SSLSocketFactory httpsFactory = SSLSocketFactory.getSocketFactory();
			httpsFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry schreg = new SchemeRegistry();
			schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schreg.register(new Scheme("https", httpsFactory, 443));

			ClientConnectionManager conman = new ThreadSafeClientConnManager(params, schreg);

			httpClient = new DefaultHttpClient(conman, params);

			// The timeouts are set on the params object the client was built with, giving 16000 ms
			// for both connecting and reading.
			HttpConnectionParams.setConnectionTimeout(params, 16000);
			HttpConnectionParams.setSoTimeout(params, 16000);
		} catch (Exception e) {
			httpClient = null;
		}

		return httpClient;
	}

	/**
	 * 递归创建文件夹<br>
	 * 
	 * @param dirPath
	 * @return
	 */
	private boolean makeDir(String dirPath) {
		try {
			File file = new File(dirPath);

			// mkdirs also creates missing parent folders; download ignores the boolean result.
			if (file.exists()) {
				return true;
			} else {
				return file.mkdirs();
			}
		} catch (Exception e) {
		}

		return false;
	}

	public String upload(String serverUrl, String filePathsJObject) {
		return upload(serverUrl, filePathsJObject, null, null);
	}

	public String upload(String serverUrl, String filePathsJObject, String postdatasJObject) {
		return upload(serverUrl, filePathsJObject, postdatasJObject, null);
	}

	public String upload(String serverUrl, String filePathsJObject, String postdatasJObject, String headersJObject) {
		HashMap<String, String> postdatas = new HashMap<String, String>();
		HashMap<String, String> headerDatas = new HashMap<String, String>();
		HashMap<String, String> filePathsDatas = new HashMap<String, String>();

		// Both the url and the file-path JSON are required. Each JSON argument must be an object;
		// a parse error is logged and leaves that map empty or partial, and the upload still
		// proceeds.
		if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(filePathsJObject)) {
			return null;
		}

		if (!TextUtils.isEmpty(filePathsJObject)) {
			try {
				JSONObject jsonObject = new JSONObject(filePathsJObject);
				Iterator<String> jsonIters = jsonObject.keys();

				while (jsonIters.hasNext()) {
					String key = String.valueOf(jsonIters.next());
					// String.valueOf turns non-string JSON values into text, e.g. 3 becomes "3"
					// and true becomes "true".
					String value = String.valueOf(jsonObject.get(key));

					filePathsDatas.put(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!TextUtils.isEmpty(postdatasJObject)) {
			try {
				JSONObject jsonObject = new JSONObject(postdatasJObject);
				Iterator<String> jsonIters = jsonObject.keys();

				while (jsonIters.hasNext()) {
					String key = String.valueOf(jsonIters.next());
					String value = String.valueOf(jsonObject.get(key));

					postdatas.put(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!TextUtils.isEmpty(headersJObject)) {
			try {
				JSONObject jsonObject = new JSONObject(headersJObject);
				Iterator<String> jsonIters = jsonObject.keys();

				while (jsonIters.hasNext()) {
					String key = String.valueOf(jsonIters.next());
					String value = String.valueOf(jsonObject.get(key));

					headerDatas.put(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return upload(serverUrl, postdatas, headerDatas, filePathsDatas);
	}

	public String upload(String serverUrl, HashMap<String, String> postDatas, HashMap<String, String> headers, HashMap<String, String> filePathsDatas) {
		String responseData = null;
		HttpClient httpClient = getHttpClient();

		// Even without a client the web view gets the "net.http.upload" event, here with null.
		if (httpClient == null) {
			sendWebViewEvent("net.http.upload", responseData);
			return null;
		}

		HttpPost httpPost = new HttpPost(serverUrl);

		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		if (postDatas != null) {
			for (String key : postDatas.keySet()) {
				String value = postDatas.get(key);

				// Null or empty text values are sent as empty parts rather than being left out.
				if (TextUtils.isEmpty(value)) {
					value = "";
				}

				entityBuilder.addTextBody(key, value);
			}
		}

		if (filePathsDatas != null) {
			for (String key : filePathsDatas.keySet()) {
				String value = filePathsDatas.get(key);

				File file = new File(value);

				// A path that does not exist is skipped silently, so the request can go out with
				// fewer file parts than were asked for.
				if (file.exists()) {
					entityBuilder.addBinaryBody(key, file);
				}
			}
		}

		httpPost.setEntity(entityBuilder.build());

		// 发送请求
		HttpResponse httpResponse = requestHttp(httpClient, httpPost, headers);

		// Only a 200 response yields the body. Other codes, a null response and read errors all
		// return null, and the event still fires.
		if (httpResponse != null) {
			int code = httpResponse.getStatusLine().getStatusCode();

			if (code == HttpStatus.SC_OK) {
				try {
					responseData = EntityUtils.toString(httpResponse.getEntity(), "UTF8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d("MDK", "[HttpKit:upload] code = " + code);
			}
		} else {
			Log.d("MDK", "[HttpKit:upload] httpResponse = null");
		}

		// android @JAVA-WEBVIEW-JS 事件
		sendWebViewEvent("net.http.upload", responseData);

		return responseData;
	}
}
