/*
 * Parses a user's JSON object into six strings and an int role, using "" or 0 for absent keys.
 * HomeworkItem also uses it for its nested student object.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult implements IJsonParse {
	public String id;
	public String code;
	public String nickname;
	public String phone;
	public String photo;
	public int role;
	public String teacher_name;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		photo = jo.has("photo") ? jo.getString("photo") : "";
		nickname = jo.has("nickname") ? jo.getString("nickname") : "";
		code = jo.has("code") ? jo.getString("code") : "";
		phone = jo.has("phone") ? jo.getString("phone") : "";
		role = jo.has("role") ? jo.getInt("role") : 0;
		teacher_name = jo.has("teacher_name") ? jo.getString("teacher_name") : "";
		// getString turns a JSON null into the text "null", and this comparison clears it in any
		// casing while keeping a real name.
		if (teacher_name.compareToIgnoreCase("null") == 0) {
			teacher_name = "";
		}
	}
}
