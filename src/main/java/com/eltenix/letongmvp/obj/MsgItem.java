/*
 * Copies five string fields from one JSON object, each "" when absent. content is stored as
 * received, with no prefix check or decoding.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgItem implements IJsonParse {
	public String nickname;
	public String photo;
	public String content;
	public String create_date;
	public String homework_id;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		nickname = jo.has("nickname") ? jo.getString("nickname") : "";
		photo = jo.has("photo") ? jo.getString("photo") : "";
		content = jo.has("content") ? jo.getString("content") : "";
		create_date = jo.has("create_date") ? jo.getString("create_date") : "";
		homework_id = jo.has("homework_id") ? jo.getString("homework_id") : "";
	}
}
