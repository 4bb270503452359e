/*
 * Reads a slider entry's img_url and web_url from JSON text; an absent key leaves an empty string
 * rather than null.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderItem implements IJsonParse {
	public String img_url;
	public String web_url;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		img_url = jo.has("img_url") ? jo.getString("img_url") : "";
		web_url = jo.has("web_url") ? jo.getString("web_url") : "";
	}
}
