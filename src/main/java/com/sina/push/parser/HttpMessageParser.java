/*
 * Parses an HTTP push response in two layers. The outer JSON gives status fields under response,
 * and its data string is DES-decrypted into a second JSON object carrying connection settings and
 * an array of XML message strings. parse fills an HttpPushMsgPacket from both layers and calls
 * parserMsg once per XML entry to build the PushMsgPacket list. JSON and XML errors are rethrown
 * as PushParseException, while IO errors pass through unchanged.
 */
package com.sina.push.parser;

import android.text.TextUtils;
import android.util.Xml;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.utils.DES;
import com.sina.push.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Http消息解析,及消息解密
 */
public class HttpMessageParser {

	/**
	 * Key given to DES to decrypt the data field.
	 */
	private static final String DES_KEY = "DES_KEY_PLACEHOLDER";

	public HttpMessageParser() {
	}

	public static HttpPushMsgPacket parse(String response)
			throws PushParseException, IOException {
		LogUtil.verbose("HttpMessageParser -> parser :" + response);
		HttpPushMsgPacket packet = new HttpPushMsgPacket();

		try {
			JSONObject jsonObject = new JSONObject(response);
			// 解密
			DES des = new DES(DES_KEY);
			// getJSONObject throws JSONException when response is absent, so a missing response
			// ends in PushParseException before the null check is reached.
			JSONObject responseData = jsonObject.getJSONObject("response");
			if (responseData != null) {
				if (!responseData.isNull("code"))
					packet.setCode(responseData.getInt("code"));
				if (!responseData.isNull("msg"))
					packet.setMsg(responseData.getString("msg"));
				if (!responseData.isNull("dext"))
					packet.setDext(responseData.getString("dext"));
			}

			// data is required: without it getString throws and the whole parse fails.
			String data = jsonObject.getString("data");

			if (!TextUtils.isEmpty(data) && data.length() > 0) {
				LogUtil.verbose("HttpMessageParser -> parser -> data :" + data);
				String desData = null;
				try {
					// A failed decryption is only printed. desData stays null and the packet is
					// returned with just the outer response fields.
					desData = des.decrypt(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.verbose("HttpMessageParser -> parser : des decode data :"
								+ desData);
				if (desData != null) {

					jsonObject = new JSONObject(desData);

					if (!jsonObject.isNull("Result"))
						packet.setResult(jsonObject.getInt("Result"));
					if (!jsonObject.isNull("ConnectType"))
						packet.setConnectType(jsonObject.getInt("ConnectType"));
					if (!jsonObject.isNull("ReconnectWait"))
						packet.setReconnectWait(jsonObject
								.getInt("ReconnectWait"));
					if (!jsonObject.isNull("MessageCount"))
						packet.setMessageCount(jsonObject
								.getInt("MessageCount"));
					if (!jsonObject.isNull("Aid"))
						packet.setAid(jsonObject.getString("Aid"));

					// The Msg array is read only when MessageCount is positive, and then every
					// element in it is parsed, however many the count claims.
					if (packet.getMessageCount() > 0) {
						JSONArray msgDataList = jsonObject.getJSONArray("Msg");

						int count = msgDataList.length();
						if (msgDataList != null && count > 0) {

							for (int i = 0; i < count; i++) {
								PushMsgPacket pushMsgPacket = parserMsg(msgDataList
										.getString(i));

								if (pushMsgPacket != null) {
									// Entries for which parserMsg returns null are skipped.
									packet.getPushMsgList().add(pushMsgPacket);
								}
							}
						}
					}
				}
			}

		} catch (IOException e) {
			throw e;
		} catch (JSONException e) {
			throw new PushParseException(e.toString());
		}

		return packet;
	}

	private static PushMsgPacket parserMsg(String msgDataXML)
			throws PushParseException, IOException {
		XmlPullParser xmlPullParser = Xml.newPullParser();

		try {
			xmlPullParser.setInput(new StringReader(msgDataXML));

			PushMsgPacket msgPacket = null;
			// The packet is created at START_DOCUMENT, the first event a freshly set parser
			// reports, before any tag handler runs.
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					msgPacket = new PushMsgPacket();
					break;
				case XmlPullParser.START_TAG:
					// Only Msgid, FeedBack and MsgData are copied, matched case-sensitively;
					// connid and any other tag are passed over. nextText consumes the text and its
					// end tag, so the next call below moves on to the following element.
					if ("connid".equals(xmlPullParser.getName())) {
						// connid is ignored
					} else if ("Msgid".equals(xmlPullParser.getName())) {
						msgPacket.setMsgID(xmlPullParser.nextText());
					} else if ("FeedBack".equals(xmlPullParser.getName())) {
						// A non-numeric FeedBack throws NumberFormatException, which is not caught
						// in this method.
						msgPacket.setFeedBack(Integer.parseInt(xmlPullParser
								.nextText()));
					} else if ("MsgData".equals(xmlPullParser.getName())) {

						msgPacket.setMsgData(xmlPullParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xmlPullParser.next();
			}

			return msgPacket;

		} catch (XmlPullParserException e) {
			throw new PushParseException(e.toString());
		} catch (IOException e) {
			throw e;
		}
	}
}
