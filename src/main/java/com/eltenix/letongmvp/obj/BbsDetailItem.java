/*
 * Turns one JSON object into a record of ten string fields, with an empty string for each missing
 * key. After the fields are read, Parse checks content for an "LLTT" prefix and, if it is there,
 * decodes the rest as Base64. If decoding fails, the text is kept as received.
 */
package com.eltenix.letongmvp.obj;

import android.util.Base64;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class BbsDetailItem implements IJsonParse {
	public String id;
	public String student_id;
	public String teacher_id;
	public String nickname;
	public String photo;
	public String content;
	public String create_date;
	public String type;
	public String media_type;
	public String media_url;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		student_id = jo.has("student_id") ? jo.getString("student_id") : "";
		teacher_id = jo.has("teacher_id") ? jo.getString("teacher_id") : "";
		nickname = jo.has("nickname") ? jo.getString("nickname") : "";
		photo = jo.has("photo") ? jo.getString("photo") : "";
		content = jo.has("content") ? jo.getString("content") : "";
		create_date = jo.has("create_date") ? jo.getString("create_date") : "";
		type = jo.has("type") ? jo.getString("type") : "";
		media_type = jo.has("media_type") ? jo.getString("media_type") : "";
		media_url = jo.has("media_url") ? jo.getString("media_url") : "";
		
		// Kept so the catch can restore content exactly as received if the prefix strip or the
		// decode throws.
		String originStr = content;
		try {
			// Example: "LLTTaGk=" loses its prefix to become "aGk=", which decodes to "hi".
			// Invalid Base64 after the prefix throws, and content falls back to originStr.
			if (content.startsWith("LLTT")) {
				content = content.replaceFirst("LLTT", "");
				content = new String(Base64.decode(content.getBytes(), Base64.DEFAULT));
			}
		} catch (Exception e) {
			content = originStr;
		}
	}

}
