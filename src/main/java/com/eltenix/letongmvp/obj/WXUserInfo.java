/*
 * Keeps the openid, nickname and headimgurl of a WeChat user-info JSON answer, an absent key
 * becoming an empty string.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WeChat user info answer (sns/userinfo), read as it comes from net/WXHttpInvoke.
 */
public class WXUserInfo implements IJsonParse {
	public String openid;
	public String nickname;
	public String headimgurl;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		// WXEntryActivity sends this value to student_login as open_id, so an answer without
		// openid logs in with an empty id.
		openid = jo.has("openid") ? jo.getString("openid") : "";
		nickname = jo.has("nickname") ? jo.getString("nickname") : "";
		headimgurl = jo.has("headimgurl") ? jo.getString("headimgurl") : "";
	}
}
