/*
 * Reads an id and a name from JSON, then resets the selection flag, which no key sets, to false.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonItem implements IJsonParse {
	public String id;
	public String name;
	public Boolean bSelected;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		name = jo.has("name") ? jo.getString("name") : "";
		bSelected = false;
	}

}
