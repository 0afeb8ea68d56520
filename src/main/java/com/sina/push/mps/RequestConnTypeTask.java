/*
 * Runs an HTTP POST on a background thread and reports the outcome to a RequestListener on the UI
 * thread. doInBackground posts the URL and Bundle through HttpManager, then checks and parses the
 * reply with ResponseDataParser. It returns a Result on success, an ErrMsg when the server reports
 * an error, or null when IO or parsing failed. onPostExecute turns those three outcomes into
 * onSuccess, onError with the server's code, or onError with the local IO code.
 */
package com.sina.push.mps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.ErrMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 
 *         获取RequestConnType的异步线程方法
 *
 */
class RequestConnTypeTask extends AsyncTask<Object, Integer, Object> {
	
	/**
	 * io 异常代码
	 */
	public static final String IO_ERR = "-1";
	/**
	 * io 异常消息
	 */
	public static final String IO_ERRMSG = "io err";
	
	public RequestConnTypeTask(Context context, RequestListener listener) {
		mContext = context;
		mListener = listener;
	}

	private RequestListener mListener;
	private Context mContext;
	
	@Override
	protected void onPreExecute() {
		if (null != mListener ) {
			mListener.onPreExecute();
		}
		
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if (null != mListener) {
			if (null != result) {
				if (result instanceof com.sina.push.response.Result) {
					mListener.onSuccess(((com.sina.push.response.Result) result).getData());	
				} else if (result instanceof ErrMsg) {
					ErrMsg errMsg = (ErrMsg) result;
					mListener.onError(errMsg.getErrno(), errMsg.getErrmsg());
					// Server-reported errors are also written to the push log, tagged as API
					// errors.
					PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR),
							"Request ConnType Task", errMsg.getErrno(), errMsg.getErrmsg());
				}
			} else {
				// Null stands for both IO and parse failures, so the listener sees the same
				// generic code for either.
				mListener.onError(IO_ERR, IO_ERRMSG);
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object... params) {
		Object result = null;
		// Callers must pass the URL first and a Bundle second to execute.
		String url = String.valueOf(params[0]);
		Bundle bundle = (Bundle) params[1];
		try {
			String resp = HttpManager.post(url, bundle, mContext);
			ResponseDataParser.checkResponse(resp);
			result = ResponseDataParser.parseResult(resp);
		} catch (IOException e) {
			try {
				// The log entry is tagged with the text after the URL's last slash, for example
				// "getType" for a URL ending in "/getType".
				PushLogMgr.getInstance(mContext).writeIOExLog(e, url.substring(url.lastIndexOf("/")+1));
				LogUtil.error("RequestTask ioex:" + e.toString());
			} catch (Exception e1) {}
		} catch (PushApiException e) {
			e.printStackTrace();
			result = e.getErrMessage();
		} catch (PushParseException e) {
			e.printStackTrace();
		}
		return result;
	}	
}
