/*
 * Fills a video entry's name, URL and time from a JSON object, turning each absent key into an
 * empty string.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class BbsvideoItem implements IJsonParse {
	public String name;
	public String video_url;
	public String add_time;
	public Boolean bSelected;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		name = jo.has("name") ? jo.getString("name") : "";
		video_url = jo.has("video_url") ? jo.getString("video_url") : "";
		add_time = jo.has("add_time") ? jo.getString("add_time") : "";
		// No JSON key sets this, so every parse resets the selection flag to false.
		bSelected = false;
	}

}
