/*
 * Turns the JSON payload of one push message into a PushDataPacket. app-id and the mps object are
 * required, while title, content, acts and extra are read when present. Title and content each
 * accept a structured object form and a plain-string fallback, and the fallback is chosen by
 * catching JSONException from the structured attempt. The content branch also derives a numeric
 * type code that combines a media kind with the field carrying the data.
 */
package com.sina.push.parser;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataParser {

	public static PushDataPacket parser(String msgID, String data)
			throws JSONException {
		PushDataPacket dataPacket = new PushDataPacket();
		dataPacket.setSrcJson(data);
		dataPacket.setMsgID(msgID);

		JSONObject dataJson = new JSONObject(data);

		// A missing mps or app-id throws JSONException out of the method. The optString calls
		// below default to an empty string instead.
		JSONObject mpsJson = dataJson.getJSONObject("mps");
		dataPacket.setAppID(dataJson.getInt("app-id"));

		MPS mps = new MPS();
		dataPacket.setMPS(mps);
		mps.setBadge(mpsJson.optString("badge"));
		mps.setSound(mpsJson.optString("sound"));
		mps.setIcon(mpsJson.optString("icon"));
		mps.setLaunchImage(mpsJson.optString("launch-image"));
		mps.setDisplay(mpsJson.optString("display"));
		if (!mpsJson.isNull("act-button")) {
			String str = mpsJson.getString("act-button");
			mps.setActButton(str == null ? "" : str);
		}
		try {
			// A title that is not an object with loc-key and loc-args falls into the catch, which
			// stores the plain title string with the normal format.
			JSONObject titleJson = mpsJson.getJSONObject("title");
			mps.setTitleFormat(titleJson.getString("loc-key"));

			JSONArray args = titleJson.getJSONArray("loc-args");
			for (int i = 0; i < args.length(); i++) {
				mps.addTitleArg(args.getString(i));
			}
		} catch (JSONException e) {
			mps.setTitleFormat(MPS.TITLEFORMAT_TYPE_NORMAL);
			mps.addTitleArg(mpsJson.getString("title"));
		}

		// Type code is a media base (20 png, 30 wav, 40 mp4, 50 zip, 0 otherwise) plus 1 for url,
		// 2 for bin or 3 for text. For example, image/png with a url gives 21, and text/html with
		// text gives 3. Without a type key the content is treated as a localized format built from
		// loc-key and loc-args.
		int type = 0;
		try {
			JSONObject jsonObject = mpsJson.getJSONObject("content");
			if (!jsonObject.isNull("type")) {
				String dataType = jsonObject.getString("type");
				if ("image/png".equals(dataType)) {
					type = 20;
				} else if ("audio/x-wav".equals(dataType)) {
					type = 30;
				} else if ("video/mp4".equals(dataType)) {
					type = 40;
				} else if ("application/zip".equals(dataType)) {
					type = 50;
				} else {
					// "text/html" and unknown types
					type = 0;
				}
				if (!jsonObject.isNull("desc")) {
					mps.setDesc(jsonObject.getString("desc"));
				}
				if (!jsonObject.isNull("url")) {
					type++;
					mps.setData(jsonObject.getString("url"));
				} else if (!jsonObject.isNull("bin")) {
					type = type + 2;
					mps.setData(jsonObject.getString("bin"));
				} else if (!jsonObject.isNull("text")) {
					type = type + 3;
					mps.setData(jsonObject.getString("text"));
					mps.setTts(jsonObject.optString("tts", null));
				}
				mps.setType(type);
			} else {
				type = MPS.TYPE_TEXT_FORMAT;

				mps.setType(type);
				if (!jsonObject.isNull("loc-key")) {
					mps.setContentFormat(jsonObject.getString("loc-key"));
				}

				if (!jsonObject.isNull("loc-args")) {
					JSONArray args = jsonObject.getJSONArray("loc-args");
					for (int i = 0; i < args.length(); i++) {
						mps.addContentArg(args.getString(i));
					}
				}
			}

		} catch (JSONException e) {
			// When content is a plain string, getJSONObject fails first, so type is still 0 here.
			// A missing content key throws from this catch and aborts the parse.
			mps.setData(mpsJson.getString("content"));
			mps.setType(type);
		}

		if (!dataJson.isNull("acts")) {
			JSONArray actions = dataJson.getJSONArray("acts");
			int count = actions.length();

			for (int i = 0; i < count; i++) {
				ACTS act = new ACTS();

				// Each action is one comma-separated string: "open,a,b" gives function open with
				// arguments a and b. split drops trailing empty fields.
				String[] actInfo = actions.getString(i).split(",");
				act.setFunName(actInfo[0]);

				int length = actInfo.length;

				for (int j = 1; j < length; j++) {
					act.addArg(actInfo[j]);
				}

				dataPacket.addActs(act);
			}

		}
		if (!dataJson.isNull("extra")) {
			JSONObject extraJson = dataJson.getJSONObject("extra");
			Iterator<String> keys = extraJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString coerces non-string values, so every extra is stored as text.
				String value = extraJson.getString(key);
				dataPacket.putExtra(key, value);
			}
		}
		return dataPacket;
	}
}
