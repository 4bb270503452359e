/*
 * Reads a student's id, nickname and photo from JSON text, each absent key giving an empty string.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentItem implements IJsonParse {
	public String id;
	public String nickname;
	public String photo;
	// Set by the student pickers only; Parse leaves it false.
	public boolean bCheck = false;

	/**
	 * Parse writes only the three JSON fields, so parsing again into an item already picked keeps
	 * its bCheck.
	 */
	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		nickname = jo.has("nickname") ? jo.getString("nickname") : "";
		photo = jo.has("photo") ? jo.getString("photo") : "";
	}
}
