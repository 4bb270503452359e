/*
 * Parses one JSON object into three strings, two ints and a boolean, using "", 0 or false for
 * absent keys. A present value of the wrong type makes Parse throw JSONException after the earlier
 * fields are set.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class PrizeItem implements IJsonParse {
	public String id;
	public String img_url;
	public String name;
	public int score;
	public int status;
	public boolean b_request;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		img_url = jo.has("img_url") ? jo.getString("img_url") : "";
		name = jo.has("name") ? jo.getString("name") : "";

		score = jo.has("score") ? jo.getInt("score") : 0;
		status = jo.has("status") ? jo.getInt("status") : 0;
		b_request = jo.has("b_request") ? jo.getBoolean("b_request") : false;
	}
}
