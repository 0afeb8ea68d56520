/*
 * Parses JSON replies from the push API into small result objects, turning JSONException into
 * PushParseException. checkResponse is a guard meant to run before the other parsers: when a reply
 * carries a non-empty errno or errmsg it throws PushApiException holding the ErrMsg. Fields are
 * read with optString or optInt, so absent keys become empty strings or 0 rather than errors.
 */
package com.sina.push.parser;

import android.text.TextUtils;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.response.AidReportResult;
import com.sina.push.response.ErrMsg;
import com.sina.push.response.LoggablePacket;
import com.sina.push.response.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API请求消息返回数据解析
 */
public class ResponseDataParser {

	public static ErrMsg parseErrMsg(String jsonString)
			throws PushParseException {

		try {
			JSONObject json = new JSONObject(jsonString);
			ErrMsg errMsg = new ErrMsg();
			errMsg.setErrno(json.optString("errno"));
			errMsg.setErrmsg(json.optString("errmsg"));
			return errMsg;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PushParseException(e.toString());
		}

	}
	
	/**
	 * The errno test is a plain substring search, not a JSON lookup, and indexOf > 0 only matches
	 * after the first character. A match whose two fields are both empty does not throw.
	 */
	public static void checkResponse(String jsonString)
			throws PushParseException, PushApiException {
		if (!TextUtils.isEmpty(jsonString)
				&& jsonString.indexOf("errno") > 0) {
			ErrMsg errMsg = ResponseDataParser
					.parseErrMsg(jsonString);
			if (!TextUtils.isEmpty(errMsg.getErrmsg())
					|| !TextUtils.isEmpty(errMsg.getErrno())) {
				throw new PushApiException(errMsg);
			}
		}
	}

	public static Result parseResult(String jsonString)
			throws PushParseException {
		try {
			JSONObject json = new JSONObject(jsonString);

			Result result = new Result();
			result.setResult(json.optString("result"));
			result.setConn_type(json.optString("conn_type"));

			// gdid is read from the nested data object and stays unset when data is absent or not
			// an object.
			JSONObject data = json.optJSONObject("data");
			if (data != null) {
				result.setGdid(data.optString("gdid"));
			}
			return result;
		} catch (JSONException e) {

			throw new PushParseException(e.toString());
		}
	}

	public static AidReportResult parseAidReportResult(String jsonString)
			throws PushParseException {
		try {
			JSONObject json = new JSONObject(jsonString);

			AidReportResult result = new AidReportResult();
			// Same shape as parseResult, with message and remark in place of conn_type.
			result.setResult(json.optString("result"));

			result.setMessage(json.optString("message"));
			result.setRemark(json.optString("remark"));
			JSONObject data = json.optJSONObject("data");
			if (data != null) {
				result.setGdid(data.optString("gdid"));
			}
			return result;

		} catch (JSONException e) {
			throw new PushParseException(e.toString());
		}
	}

	public static LoggablePacket parseLoggablePacket(String jsonString)
			throws PushParseException {
		try {
			JSONObject json = new JSONObject(jsonString);
			LoggablePacket packet = new LoggablePacket();
			// open defaults to 0 when it is missing or not numeric.
			packet.setOpen(json.optInt("open"));
			return packet;
		} catch (JSONException e) {
			throw new PushParseException(e.toString());
		}
	}

}
