/*
 * Reads a teacher's contact details, weixin, phone and org_name, from JSON text; a key the answer
 * lacks becomes an empty string, so callers can show the fields without null checks.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherInfoItem implements IJsonParse {
	public String weixin;
	public String phone;
	public String org_name;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		weixin = jo.has("weixin") ? jo.getString("weixin") : "";
		phone = jo.has("phone") ? jo.getString("phone") : "";
		org_name = jo.has("org_name") ? jo.getString("org_name") : "";
	}
}
