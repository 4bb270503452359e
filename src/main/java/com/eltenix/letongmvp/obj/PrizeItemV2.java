/*
 * Reads like PrizeItem but keeps only id, img_url, name and score, with no status or b_request.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class PrizeItemV2 implements IJsonParse {
	public String id;
	public String img_url;
	public String name;
	public int score;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		img_url = jo.has("img_url") ? jo.getString("img_url") : "";
		name = jo.has("name") ? jo.getString("name") : "";
		score = jo.has("score") ? jo.getInt("score") : 0;
	}
}
