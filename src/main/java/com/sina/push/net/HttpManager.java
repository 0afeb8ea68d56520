/*
 * Builds and runs HTTP requests for the push code. GET calls append URL-encoded parameters to the
 * query string, while POST calls send a multipart/form-data body split by a fixed boundary: first
 * the encoded text parameters, then each byte-array parameter and file as its own part. Every
 * request is opened through getConnection. It fails early when the network state is unknown,
 * routes mobile traffic through the system default proxy when one is set, and applies timeouts,
 * gzip acceptance, proxy authorization and caller headers. getResponse accepts only status 200,
 * unzips gzip bodies and returns the text, and each caller disconnects afterwards.
 */
package com.sina.push.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * net工具类
 */
public final class HttpManager { 

	/**
	 * 连接超时
	 */ 
    private static final int CONNECT_TIMEOUT = 10000;     
    /**
     * 读取超时
     */
    private static final int READ_TIMEOUT = 30000; 
    
    private static final int RETRY_TIMES = 0;

    /**
     * multipart分隔符
     */
    private static final String BOUNDARY = "7cd4a6d158c";     
    /**
     * 换行符
     */
    private static final String ENDLINE = "\r\n";     
    
    private HttpManager() {     
    }
 
    /**
	 * Make a GET request to an URL and return the result.
	 */
    public static String get(String url, Bundle params, Context context) throws IOException {
        return getRequest(url, params, null, CONNECT_TIMEOUT, READ_TIMEOUT, context);     
    }


    /**
     * isEncrypt only chooses the Connection header: true keeps the connection alive and false asks
     * for it to be closed; the request is otherwise the same.
     */
    public static String get(String url, Bundle params, boolean isEncrypt, Context context) throws IOException {
        Map<String, String> map = new HashMap<String, String>();     
        if (isEncrypt) {     
            map.put("Connection", "Keep-Alive"); 
            return getRequest(url, params, map, CONNECT_TIMEOUT, READ_TIMEOUT, context);     
        } else {    
            map.put("Connection", "Close");  
            return getRequest(url, params, map, CONNECT_TIMEOUT, READ_TIMEOUT, context);
        }     
    }     
    
    /**
	 * 获取网络请求
	 * 
	 * @param url 请求链接
	 * @param params 参数
	 * @param headers 请求头
	 * @param connectTimeout 连接超时
	 * @param readTimeout 读取超时
	 * @param context 上下文
	 * @return 返回
	 * @throws IOException io异常
	 */
    public static String getRequest(String url, Bundle params, Map<String, String> headers,     
            int connectTimeout, int readTimeout, Context context) throws IOException {     
          
        HttpURLConnection conn = null;     
        String response = null;     
          
        try {     
            // The encoded parameters are appended after "&" when the URL already holds a "?",
            // otherwise after "?", so existing query parameters are kept.
            if (params != null && !params.isEmpty()) {     
                StringBuilder urlext = new StringBuilder(url);     
                if (url.indexOf("?") > -1)  
                	urlext.append("&").append(SinaPushUtil.encodeUrl(params));     
                else  
                	urlext.append("?").append(SinaPushUtil.encodeUrl(params));     
                url = urlext.toString();     
            }     
            conn = getConnection(url, false, headers, connectTimeout, readTimeout);     
            response = getResponse(conn, context);     
            LogUtil.debug("get ret:" + response);
        }catch (IOException e) {     
        	LogUtil.debug("get io ex:" + e.getMessage());
            throw e;     
        }finally {  
            // Disconnect runs on every exit, including when getResponse threw because the status
            // was not 200.
            if (conn != null) {     
                conn.disconnect();     
            }     
        }  
         
        return response;     
    }     
         
    /**
     * Make a POST request to a URL and return the result. 
     * 
     * @param url 请求链接
     * @param params 参数
     * @return 返回字符串
     * @throws IOException io异常
     */
    public static String post(String url, Bundle params, Context context) throws IOException {     
        // Uses the default ten-second connect and thirty-second read timeouts and sends no extra
        // headers.
        return postRequest(url, params, null, CONNECT_TIMEOUT, READ_TIMEOUT, context);     
    }     
    
	/**
	 * 提交params参数给服务器.
	 * 
	 * @param url 请求链接
	 * @param params 参数
	 * @param headers 请求头
	 * @param connectTimeout 连接超时
	 * @param readTimeout 读取超时
	 * @param context 上下文
	 * @return json String
	 * @throws IOException io异常
	 */
    public static String postRequest(String url, Bundle params, Map<String, String> headers,      
            int connectTimeout, int readTimeout, Context context) throws IOException {
    	
        HttpURLConnection conn = null;     
        String response = null;    
        OutputStream out = null;

		// The body runs once: it returns the response on success and rethrows IOException. Any
		// other exception is only logged, and control falls through to return null.
		for (int i = 1; i <= 1; i++) {
			
				try {
					conn = getConnection(url, true, headers, connectTimeout,  
							readTimeout);     
					out = new BufferedOutputStream(conn.getOutputStream());

					boolean isHasBinary = false;
					Bundle binaryParams = new Bundle(); // 用于存放所有byte的参数
					// byte[] 放到单独的bundle，作为二进制数据处理
					for (String key : params.keySet()) {
						Object object = params.get(key);
						if (object != null && object instanceof byte[]
								&& params.getByteArray(key) != null) {

							isHasBinary = true;
							binaryParams.putByteArray(key,
									params.getByteArray(key));
						}
					}

					// 写入普通参数
					out.write(("--" + BOUNDARY + ENDLINE).getBytes());
					String postBody = SinaPushUtil.encodePostBody(params,
							BOUNDARY);
					LogUtil.verbose("postbody:" + postBody);
					out.write(postBody.getBytes("UTF-8"));
					out.write((ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes());

					if (isHasBinary) {

						// Each binary part names the key as both field and file name, then has a
						// blank line after the Content-Type, the raw bytes and a boundary line.
						for (String key : binaryParams.keySet()) {
							LogUtil.verbose("byte key:" + key);
							out.write(("Content-Disposition: form-data;"
									+ "name=\"" + key + "\";" + "filename=\""
									+ key + "\"" + ENDLINE).getBytes());
							out.write(("Content-Type: multipart/form-data"
									+ ENDLINE + ENDLINE).getBytes());
							out.write(binaryParams.getByteArray(key));

							LogUtil.verbose("byte len:" + binaryParams.getByteArray(key).length);
							SinaPushUtil.printByte2HexString("zq",
									binaryParams.getByteArray(key));
							
							out.write((ENDLINE + "--" + BOUNDARY + ENDLINE)
									.getBytes());
						}
					}
					// Flushing pushes the buffered body out before getResponse reads the status.
					// The finally block then closes the stream and disconnects.
					out.flush();
					response = getResponse(conn, context);
					LogUtil.verbose("post respone:" + response);
					return response;

				} catch (IOException ex) {

					LogUtil.error("post io ex:" + ex.getMessage());
					throw ex;

				} catch (Exception ex) {

					LogUtil.error("post io ex:" + ex.getMessage());

				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
							LogUtil.error("post err : " + e.toString());
						}
					}

					if (conn != null) {
						conn.disconnect();
					}
				}
			
        } 
        return response;     
    }     
         
    /** 
     * Make a POST request to a URL and return the result.  
     * 
     * @param url 请求链接
     * @param params 参数
     * @param headers 请求头
     * @param connectTimeout 连接超时
     * @param readTimeout 读取超时
     * @param files 文件列表
     * @return 返回
     * @throws IOException io异常
     */
    public static String postRequest(String url, Bundle params, Map<String, String> headers,      
            int connectTimeout, int readTimeout, List<FormFile> files, Context context) throws IOException {     
          
        HttpURLConnection conn = null;     
        String response = null;     
        
        OutputStream out = null;
        
        try {     
            conn = getConnection(url, true, headers, connectTimeout, readTimeout);     
            

            
            out = new BufferedOutputStream(conn.getOutputStream());
            
          //args paser
            Bundle binaryParams = new Bundle(); //存放byte[] param
            for(String key : params.keySet()){
            	Object object = params.get(key);
            	if(object != null && object instanceof byte[] && params.getByteArray(key)!= null){
            		binaryParams.putByteArray(key, params.getByteArray(key));
            	}
            }

            // Writes the same body layout as the Bundle-only post, with file parts added after the
            // binary parameters.
            out.write(("--" + BOUNDARY + ENDLINE).getBytes());
            String postBody = SinaPushUtil.encodePostBody(params, BOUNDARY);
            LogUtil.verbose("postbody:" + postBody);
            out.write(postBody.getBytes("UTF-8"));
            out.write((ENDLINE+"--" + BOUNDARY + ENDLINE).getBytes());
            

            //process binary params
            if(!binaryParams.isEmpty()){
                for(String key : binaryParams.keySet()){
                    LogUtil.debug("byte key:" + key);

                    out.write(("Content-Disposition: form-data;"+"name=\""+key+"\";"+"filename=\""+key+"\""+ ENDLINE).getBytes());
                    out.write(("Content-Type: multipart/form-data" + ENDLINE + ENDLINE).getBytes());
                    out.write(binaryParams.getByteArray(key));
                    out.write((ENDLINE+"--" + BOUNDARY + ENDLINE).getBytes());	
                } 	
        	}
            // Files whose data is null are skipped. Each other file uses its form name as the
            // field, its path as the filename and its own content type.
            if(null != files && files.size() > 0){
	            for(FormFile formFile : files){
	            	if(formFile.getData() != null){
		            	out.write(("Content-Disposition: form-data;"+"name=\""+formFile.getFormName()+"\";"+"filename=\""+formFile.getFilePath()+"\""+ ENDLINE).getBytes());
		            	out.write(("Content-Type: "+formFile.getContentType() + ENDLINE + ENDLINE).getBytes()) ;
		            	out.write(formFile.getData());
		    			out.write((ENDLINE+"--" + BOUNDARY + ENDLINE).getBytes() );
	            	}
	            }
            }
            out.flush(); 
            response = getResponse(conn, context);
            LogUtil.verbose("post respone:" + response);
        }catch (IOException ex) {  
        	LogUtil.error("post io ex:" + ex.getMessage());     
            throw ex;     
        }finally {  

		    if (out != null) {
		    	try{
		    		out.close();
                } catch (Exception e) {
                	LogUtil.error("post err : " + e.toString());
                }
            }

            if (conn != null) {     
            	conn.disconnect();     
            }     
        }   
        return response;
    }     
        
    /** 
     * Make a POST request to a URL and return the result.  
     *  
     * @param url 请求链接
     * @param params 参数
     * @param headers 请求头
     * @param connectTimeout 连接超时
     * @param readTimeout 读取超时
     * @param file 文件
     * @return 返回
     * @throws IOException io异常
     */
    public static String postRequest(String url, Bundle params, Map<String, String> headers,      
            int connectTimeout, int readTimeout, FormFile file, Context context) throws IOException {     
    	// Wraps the single file in a list and delegates, so both overloads produce the same body.
    	List<FormFile> files = new ArrayList<FormFile>();
    	files.add(file);
        return postRequest(url, params, headers, connectTimeout, readTimeout, files, context);     

    } 
	
	/**
	 * getParams are merged into the query string as in getRequest, while postParams go into the
	 * multipart body through post with its default timeouts.
	 */
	public static String postRequestWithGetParams(String url, Bundle getParams,
			Bundle postParams, Context context)
			throws IOException {
		StringBuffer urlBuilder = new StringBuffer(url);
		if (getParams != null && !getParams.isEmpty()) {
			String getBody = SinaPushUtil.encodeUrl(getParams);
			if (urlBuilder.indexOf("?") > -1) {
				urlBuilder.append("&");
				urlBuilder.append(getBody);
			} else {
				urlBuilder.append("?");
				urlBuilder.append(getBody);
			}
		}
		return post(urlBuilder.toString(), postParams, context);
	}
	
	/**
	 * Open a HTTP connection to the URL, then return the connection
	 * 
	 * @param url the input URL
	 * @return connection
	 * @throws IOException
	 */
	public static HttpURLConnection getConnection(String url, Bundle params)
			throws IOException {

		// Merges the parameters into the query string the same way as getRequest. The connection
		// then gets a Keep-Alive header and the default timeouts.
		if (params != null && !params.isEmpty()) {
			StringBuilder urlExt = new StringBuilder(url);
			if (url.indexOf("?") > -1) {
				
				urlExt.append("&")
				.append(SinaPushUtil.encodeUrl(params));
			} else {
				urlExt.append("?").append(SinaPushUtil.encodeUrl(params));
			}
			url = urlExt.toString();
		}

		return getConnection(url);
	}
	
	
	public static HttpURLConnection getConnection(String url) throws IOException {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		return getConnection(url, false, header, CONNECT_TIMEOUT, READ_TIMEOUT);
	}
	
	/**
	 * 
	 * @param url 请求链接
	 * @param isPost 是否是POST请求
	 * @param headers 请求头
	 * @param connTimeout 连接超时
	 * @param readTimeout 读取超时
	 * @return 连接
	 * @throws IOException IO异常
	 */
	public static HttpURLConnection getConnection(String url, boolean isPost, Map<String, String> headers,     
            int connTimeout, int readTimeout) throws IOException {
		
		// An UNKNOW network status fails before any connection is opened, and callers see it as an
		// ordinary IOException.
		if(NetworkState.netStatus == NetworkState.NetStatus.UNKNOW){
			throw new IOException("NoSignalException");
		}

		// 读取系统代理信息,判断网络状态
		Proxy proxy = getProxy();
		HttpURLConnection conn = null;     
        // With no proxy the connection uses the platform's default routing.
        if (proxy == null) {
        	conn = (HttpURLConnection) new URL(url).openConnection();
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		}
       

        LogUtil.debug("url : "+ url);
        
        // POST bodies are streamed in chunks, and 0 selects the default chunk size, so no
        // Content-Length has to be known in advance. The Content-Type carries the same boundary
        // that the post methods write between parts.
        if(isPost) {     
        	conn.setRequestMethod("POST");    
        	conn.setDoOutput(true);     
        	conn.setDoInput(true);     
        	conn.setUseCaches(false);  
        	
        	conn.setChunkedStreamingMode(0); //设置连接模式
        	conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        }     
        conn.setConnectTimeout(connTimeout);     
        conn.setReadTimeout(readTimeout);     
        
        // Because gzip is accepted here, getResponse checks Content-Encoding and unzips when
        // needed.
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");    
        

		// add authonicate
		if (NetworkState.sAuthorization != null) {
			conn.setRequestProperty("Proxy-Authorization",
					NetworkState.sAuthorization);
		}
		  
        // Caller headers are applied last, so they replace any property of the same name set
        // above, such as Content-Type or Accept-Encoding.
        if(headers != null && !headers.isEmpty()) {     
            for(String key: headers.keySet()) {     
            	
                conn.setRequestProperty(key, headers.get(key));     
            }     
        }  
          
        return conn;     
    }     
	
	private static String getResponse(HttpURLConnection conn,Context context)throws IOException {     
		InputStream in = null;
		try {
			
			// Reading the code sends the request if it has not been sent yet. Any status other
			// than 200, including other 2xx codes, becomes an IOException carrying the code, for
			// example "responseCode : 204".
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("responseCode : " + code);
			}
			
			in = conn.getInputStream();     
			String encode = conn.getHeaderField("Content-Encoding");  
			// Lower-casing makes the match case-insensitive, so "GZIP" or "x-gzip" also trigger
			// decompression; a missing header leaves the stream unchanged.
			if (!TextUtils.isEmpty(encode) && encode.toLowerCase().indexOf("gzip") > -1) {     
				in = new GZIPInputStream(in);
			}     
			return SinaPushUtil.streamToStr(in);     
		}finally {     
			// Only the input stream is closed here; disconnecting is left to the calling method.
			if (in != null) {

					try{
						in.close();
					} catch (Exception e) {}
			}     
			
		}

	}
	
	public static Bitmap downloadImage(String url){
		InputStream is = null;
		Bitmap mBitmap = null;
		HttpURLConnection conn = null;
		try {
			// A null or empty URL returns null before any connection is opened.
			if (TextUtils.isEmpty(url)) {
				return null;
			}
			// Any non-200 status returns null, and every exception also yields null.
			conn = getConnection(url);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();

				BitmapFactory.Options options = new BitmapFactory.Options();
				// inPurgeable lets the platform reclaim the decoded pixels under memory pressure
				// where that flag is honoured.
				options.inPurgeable = true;
				mBitmap = BitmapFactory.decodeStream(is, null, options);
				if (mBitmap != null) {
					// Only a bitmap that decoded successfully is handed to
					// SinaPushUtil.saveImageFile together with its URL.
					SinaPushUtil.saveImageFile(url, mBitmap);
				}
			}
			return mBitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return null;

	}

	/**
	 * Only mobile networks get a proxy. Wi-Fi, unknown and other states return null, and so does
	 * mobile when the system reports no default host.
	 */
	public static Proxy getProxy() throws IOException {
		Proxy proxy = null;

		if (NetworkState.netStatus != NetworkState.NetStatus.WIFI) {

			if (NetworkState.netStatus == NetworkState.NetStatus.MOBILE) {
				/*
				 * WAP网络
				 */
				String host = android.net.Proxy.getDefaultHost();
				int port = android.net.Proxy.getDefaultPort();

				if (!TextUtils.isEmpty(host)) {

					// A port of zero or below falls back to 80. For example, a default host with
					// port -1 becomes an HTTP proxy at that host on port 80.
					if (port <= 0) {
						port = 80;
					}

					String hostName = host
							.toLowerCase(Locale.ENGLISH);

					InetSocketAddress socketAddress = new InetSocketAddress(
							hostName, port);
					proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
				}
			}
		}

		return proxy;
	}
}
