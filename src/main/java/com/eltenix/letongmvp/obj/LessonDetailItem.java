/*
 * Parses one JSON object into four string fields plus a list of image URLs. Missing strings become
 * empty, and a missing img_url_list leaves the list empty.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonDetailItem implements IJsonParse {
	public String id;
	public String name;
	public String media_type;
	public String media_url;
	public List<String> img_url_list = new ArrayList<String>();

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		name = jo.has("name") ? jo.getString("name") : "";
		media_type = jo.has("media_type") ? jo.getString("media_type") : "";
		media_url = jo.has("media_url") ? jo.getString("media_url") : "";

		// Elements are appended in array order; because the list is created with the object, a
		// second parse repeats them.
		if (jo.has("img_url_list")) {
			JSONArray ja = jo.getJSONArray("img_url_list");
			for (int index = 0; index < ja.length(); index++) {
				img_url_list.add(ja.getString(index));
			}
		}
	}

}
