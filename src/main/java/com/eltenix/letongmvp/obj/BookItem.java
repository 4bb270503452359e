/*
 * Reads id, name, cover and author as strings from one JSON object. A missing key becomes "", and
 * a present number is kept as its text form.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class BookItem implements IJsonParse {
	public String id;
	public String name;
	public String cover;
	public String author;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		name = jo.has("name") ? jo.getString("name") : "";
		cover = jo.has("cover") ? jo.getString("cover") : "";
		author = jo.has("author") ? jo.getString("author") : "";
	}
}
