/*
 * Fills a sample lesson from one JSON object text: each string field takes its key's value, or an
 * empty string when the key is absent, and the board entries are handed to
 * HomeworkItem.parseBbsList together with bbs_list.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleItem implements IJsonParse {
	public String id;
	public String title;
	public String teacher_name;
	public String teacher_photo;
	public String remark;
	public String create_date;
	public String video_url;
	/**
	 * Created empty with the object, so bbs_list is never null, even if Parse never runs.
	 */
	public List<BbsItem> bbs_list = new ArrayList<BbsItem>();

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		title = jo.has("title") ? jo.getString("title") : "";
		teacher_name = jo.has("teacher_name") ? jo.getString("teacher_name") : "";
		teacher_photo = jo.has("teacher_photo") ? jo.getString("teacher_photo") : "";
		remark = jo.has("remark") ? jo.getString("remark") : "";
		create_date = jo.has("create_date") ? jo.getString("create_date") : "";
		video_url = jo.has("video_url") ? jo.getString("video_url") : "";

		HomeworkItem.parseBbsList(jo, bbs_list);
	}
}
