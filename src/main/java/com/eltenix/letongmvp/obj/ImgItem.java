/*
 * Reads an image URL and its integer position from a JSON object, using "" and 0 for absent keys.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgItem implements IJsonParse {
	public String img_url;
	public int img_index;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		img_url = jo.has("img_url") ? jo.getString("img_url") : "";
		img_index = jo.has("img_index") ? jo.getInt("img_index") : 0;
	}

}
