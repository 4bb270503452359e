/*
 * Parses one JSON object into strings, counters, a nested LoginResult and two lists of results.
 * The field initializers only matter for an instance never parsed. Parse overwrites each read
 * field, so an absent create_date becomes "" rather than the initializer's value. Comment entries
 * come from the static parseBbsList, and text fields that arrive as "null" are cleared. The lists
 * are only appended to, so each instance should be parsed once.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkItem implements IJsonParse {
	/**
	 * Parse sets this to 1; an instance that was never parsed keeps 0.
	 */
	public int type = 0;
	public List<SliderItem> slider_list = new ArrayList<SliderItem>();
	public String id = "";
	public String img_url = "";
	/**
	 * Stays null unless the JSON has a student key.
	 */
	public LoginResult student;
	public String video_url = "";
	public int bbs_count = 0;
	public int star = 0;
	public String create_date = "20120101 00:00:00";
	public String h_type = "";
	public String lesson_id;
	public String remark = "";
	public String media_url;
	public List<BbsItem> bbs_list = new ArrayList<BbsItem>();
	public List<String> img_list = new ArrayList<String>();
	public String answer_text;
	public String answer_img;
	public String answer_audio;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		type = 1;
		id = jo.has("id") ? jo.getString("id") : "";
		img_url = jo.has("img_url") ? jo.getString("img_url") : "";
		// getString hands back the nested object as JSON text, which LoginResult.Parse then reads
		// from scratch.
		if (jo.has("student")) {
			student = new LoginResult();
			student.Parse(jo.getString("student"));
		}

		video_url = jo.has("video_url") ? jo.getString("video_url") : "";
		// Clears a JSON null, which getString renders as "null". This check is case-sensitive,
		// unlike the one for answer_text.
		if (video_url.compareTo("null") == 0) {
			video_url = "";
		}

		bbs_count = jo.has("bbs_count") ? jo.getInt("bbs_count") : 0;
		star = jo.has("star") ? jo.getInt("star") : 0;
		create_date = jo.has("create_date") ? jo.getString("create_date") : "";
		h_type = jo.has("h_type") ? jo.getString("h_type") : "";
		lesson_id = jo.has("lesson_id") ? jo.getString("lesson_id") : "";
		remark = jo.has("remark") ? jo.getString("remark") : "";
		media_url = jo.has("media_url") ? jo.getString("media_url") : "";
		if (remark.compareTo("null") == 0) {
			remark = "";
		}

		JSONArray ja;
		// Appends any bbs_list entries to this instance's bbs_list, in array order.
		parseBbsList(jo, bbs_list);

		// Each element is read with getString, so a number is stored as its text form.
		if (jo.has("img_list")) {
			ja = jo.getJSONArray("img_list");
			for (int index = 0; index < ja.length(); index++) {
				img_list.add(ja.getString(index));
			}
		}

		answer_text = jo.has("answer_text") ? jo.getString("answer_text") : "";
		answer_img = jo.has("answer_img") ? jo.getString("answer_img") : "";
		answer_audio = jo.has("answer_audio") ? jo.getString("answer_audio") : "";

		// This check ignores case, so "NULL" is cleared too; answer_img and answer_audio are not
		// checked.
		if (answer_text.compareToIgnoreCase("null") == 0) {
			answer_text = "";
		}
	}

	/** Appends the comments of jo's bbs_list, if any, to bbs_list (SampleItem reads its own the same way). */
	static void parseBbsList(JSONObject jo, List<BbsItem> bbs_list) throws JSONException {
		if (jo.has("bbs_list")) {
			JSONArray ja = jo.getJSONArray("bbs_list");
			// Each element must be a JSON object, or getJSONObject throws; inside one, a missing
			// key gives "".
			for (int index = 0; index < ja.length(); index++) {
				JSONObject bbsJo = ja.getJSONObject(index);

				BbsItem bbsItem = new BbsItem();
				bbsItem.nickname = bbsJo.has("nickname") ? bbsJo.getString("nickname") : "";
				bbsItem.content = bbsJo.has("content") ? bbsJo.getString("content") : "";
				bbsItem.create_date = bbsJo.has("create_date") ? bbsJo.getString("create_date") : "";
				bbsItem.type = bbsJo.has("type") ? bbsJo.getString("type") : "";

				bbs_list.add(bbsItem);
			}
		}
	}

}
