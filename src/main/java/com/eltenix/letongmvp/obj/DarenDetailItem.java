/*
 * Parses a student statistics object. Its scalar counts and flags fall back to 0 or false when
 * absent, and two optional arrays are copied element by element into media_top4_list and
 * fivestar_list. The element types are inner classes, so Parse creates them through this outer
 * instance. Both lists start empty at construction and Parse only appends to them, so each
 * instance should be parsed once.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DarenDetailItem implements IJsonParse {
	/**
	 * One media_top4_list entry; each string becomes empty when its key is missing.
	 */
	public class Top4Item {
		public String type;
		public String media_url;
		public String cover_url;
		public String homework_id;
	}

	/**
	 * One fivestar_list entry: a count for a year and month, each 0 when its key is missing.
	 */
	public class FivestarItem {
		public int year;
		public int month;
		public int count;
	}

	public String nickname;
	public String video_thumb_as_photo;
	public int total_zuoye_count;
	public int total_lianxi_count;

	public int total_fivestar_count;
	public int fivestar_top1_count;
	public int lianqin_top1_count;
	public boolean last_month_fivestar_count_top1;
	public boolean last_month_lianqin_count_top1;

	/**
	 * Filled in array order; stays empty when the key is absent or the array has no elements.
	 */
	public List<Top4Item> media_top4_list = new ArrayList<Top4Item>();
	public List<FivestarItem> fivestar_list = new ArrayList<FivestarItem>();

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		nickname = jo.has("nickname") ? jo.getString("nickname") : "";
		video_thumb_as_photo = jo.has("video_thumb_as_photo") ? jo.getString("video_thumb_as_photo") : "";

		total_zuoye_count = jo.has("total_zuoye_count") ? jo.getInt("total_zuoye_count") : 0;
		total_lianxi_count = jo.has("total_lianxi_count") ? jo.getInt("total_lianxi_count") : 0;
		total_fivestar_count = jo.has("total_fivestar_count") ? jo.getInt("total_fivestar_count") : 0;

		fivestar_top1_count = jo.has("fivestar_top1_count") ? jo.getInt("fivestar_top1_count") : 0;
		lianqin_top1_count = jo.has("lianqin_top1_count") ? jo.getInt("lianqin_top1_count") : 0;
		last_month_fivestar_count_top1 = jo.has("last_month_fivestar_count_top1") ? jo.getBoolean("last_month_fivestar_count_top1") : false;
		last_month_lianqin_count_top1 = jo.has("last_month_lianqin_count_top1") ? jo.getBoolean("last_month_lianqin_count_top1") : false;

		JSONArray ja;
		// If the value under this key is not an array, or an element is not an object, Parse
		// throws JSONException. The scalar fields above are already set when that happens.
		if (jo.has("media_top4_list")) {
			ja = jo.getJSONArray("media_top4_list");
			if ((ja != null) && (ja.length() > 0)) {
				for (int index = 0; index < ja.length(); index++) {
					JSONObject jom = ja.getJSONObject(index);

					Top4Item top4Item = new Top4Item();
					top4Item.type = jom.has("type") ? jom.getString("type") : "";
					top4Item.media_url = jom.has("media_url") ? jom.getString("media_url") : "";
					top4Item.cover_url = jom.has("cover_url") ? jom.getString("cover_url") : "";
					top4Item.homework_id = jom.has("homework_id") ? jom.getString("homework_id") : "";
					media_top4_list.add(top4Item);
				}
			}
		}

		if (jo.has("fivestar_list")) {
			ja = jo.getJSONArray("fivestar_list");
			if ((ja != null) && (ja.length() > 0)) {
				for (int index = 0; index < ja.length(); index++) {
					JSONObject jom = ja.getJSONObject(index);

					FivestarItem fivestarItem = new FivestarItem();
					fivestarItem.year = jom.has("year") ? jom.getInt("year") : 0;
					fivestarItem.month = jom.has("month") ? jom.getInt("month") : 0;
					fivestarItem.count = jom.has("count") ? jom.getInt("count") : 0;

					fivestar_list.add(fivestarItem);
				}
			}
		}
	}
}
