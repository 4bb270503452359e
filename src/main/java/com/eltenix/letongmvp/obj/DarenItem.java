/*
 * Parses one JSON object into a student entry with three strings, the ints no and score, year and
 * month counts in three categories, and four top-1 flags. Each absent key gets a neutral default:
 * "" for strings, 0 for ints, false for flags. A present value that cannot be read as the expected
 * type makes Parse throw JSONException, and the fields assigned before it stay set.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class DarenItem implements IJsonParse {
	public String student_id;
	public String nickname;
	public String photo;
	public int no;
	public int score;

	public int this_year_fivestar_count;
	public int this_year_zuoye_count;
	public int this_year_lianxi_count;
	
	public int this_month_fivestar_count;
	public int this_month_zuoye_count;
	public int this_month_lianxi_count;
	
	public boolean this_year_fivestar_count_top1;
	public boolean this_year_lianqin_count_top1;
	
	public boolean last_month_fivestar_count_top1;
	public boolean last_month_lianqin_count_top1;
	

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		student_id = jo.has("student_id") ? jo.getString("student_id") : "";
		nickname = jo.has("nickname") ? jo.getString("nickname") : "";
		photo = jo.has("photo") ? jo.getString("photo") : "";

		// getInt accepts a numeric string such as "7"; a non-numeric value throws.
		no = jo.has("no") ? jo.getInt("no") : 0;
		score = jo.has("score") ? jo.getInt("score") : 0;
			
		this_year_fivestar_count = jo.has("this_year_fivestar_count") ? jo.getInt("this_year_fivestar_count") : 0;
		this_year_zuoye_count = jo.has("this_year_zuoye_count") ? jo.getInt("this_year_zuoye_count") : 0;
		this_year_lianxi_count = jo.has("this_year_lianxi_count") ? jo.getInt("this_year_lianxi_count") : 0;
		
		this_month_fivestar_count = jo.has("this_month_fivestar_count") ? jo.getInt("this_month_fivestar_count") : 0;
		this_month_zuoye_count = jo.has("this_month_zuoye_count") ? jo.getInt("this_month_zuoye_count") : 0;
		this_month_lianxi_count = jo.has("this_month_lianxi_count") ? jo.getInt("this_month_lianxi_count") : 0;
		
		// Flags exist only for this year and last month, each from its own key; this month has
		// counts but no flags.
		this_year_fivestar_count_top1 = jo.has("this_year_fivestar_count_top1") ? jo.getBoolean("this_year_fivestar_count_top1") : false;
		this_year_lianqin_count_top1 = jo.has("this_year_lianqin_count_top1") ? jo.getBoolean("this_year_lianqin_count_top1") : false;
		
		last_month_fivestar_count_top1 = jo.has("last_month_fivestar_count_top1") ? jo.getBoolean("last_month_fivestar_count_top1") : false;
		last_month_lianqin_count_top1 = jo.has("last_month_lianqin_count_top1") ? jo.getBoolean("last_month_lianqin_count_top1") : false;
	}

}
