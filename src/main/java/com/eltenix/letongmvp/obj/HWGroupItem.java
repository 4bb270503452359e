/*
 * Parses one group entry into five strings and three counters, each "" or 0 when its key is
 * absent.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class HWGroupItem implements IJsonParse {
	public String group_id;
	public String img_url;
	public String create_date;
	public String h_type;
	public String remark;

	public int count_no_bbs;
	public int count_submit;
	public int count_all;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		group_id = jo.has("group_id") ? jo.getString("group_id") : "";
		img_url = jo.has("img_url") ? jo.getString("img_url") : "";
		create_date = jo.has("create_date") ? jo.getString("create_date") : "";

		h_type = jo.has("h_type") ? jo.getString("h_type") : "";
		remark = jo.has("remark") ? jo.getString("remark") : "";
		// getString renders a JSON null as the text "null", so that exact text is cleared. The
		// check is case-sensitive, so "NULL" is kept.
		if (remark.compareTo("null") == 0) {
			remark = "";
		}

		// The three counters are read independently; Parse does not check that count_submit or
		// count_no_bbs stays within count_all.
		count_no_bbs = jo.has("count_no_bbs") ? jo.getInt("count_no_bbs") : 0;
		count_submit = jo.has("count_submit") ? jo.getInt("count_submit") : 0;
		count_all = jo.has("count_all") ? jo.getInt("count_all") : 0;
	}

}
