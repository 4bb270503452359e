/*
 * Holds the decoded reply of a server call: the code, msg and obj fields of the outer JSON,
 * optional paging data, and the items built from obj. ParseBase reads these outer fields first.
 * ParseItem and ParseItemList then act only when code is 0 and obj is non-empty: they create
 * instances of the named class by reflection, and each instance parses its own JSON. A JSON error
 * sets code to -1 with its message; an unknown class name is only printed.
 */
package com.eltenix.letongmvp.net;

import com.eltenix.letongmvp.obj.PageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JResult<T extends IJsonParse> {
	public int code;
	public String msg;
	/**
	 * Raw text of the obj field; empty when the field is absent.
	 */
	public String obj;

	public T item;
	public List<T> items;

	public PageInfo page = new PageInfo();

	public String json;

	public void ParseItem(JSONObject jo, String className) {
		try {

			ParseBase(jo);
			Generic g = new Generic();
			if (code == 0 && obj.length() > 0) {
				item = (T) g.getObject(Class.forName(className));
				item.Parse(obj);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			code = -1;
			msg = e.getLocalizedMessage();
		}

	}

	/**
	 * obj may be a JSON array of items or an object whose "list" array holds them, e.g.
	 * {"list":[{},{}]} yields two items. items is empty when code is non-zero or obj is empty.
	 */
	public void ParseItemList(JSONObject jo, String className) {
		try {
			ParseBase(jo);
			Generic g = new Generic();
			items = new ArrayList<T>();
		
			if (code == 0 && obj.length() > 0) {
			// A leading '[' signals the array form, which is read again from jo rather than from
			// the obj string.
			if(obj.startsWith("[")){
				JSONArray ja = jo.getJSONArray("obj");
				for (int i = 0; i < ja.length(); i++) {
					item = (T) g.getObject(Class.forName(className));
					item.Parse(ja.getJSONObject(i).toString());
					items.add(item);
				}
			}else{
				JSONObject tmp_jo = new JSONObject(obj);
				JSONArray ja = tmp_jo.getJSONArray("list");
				for (int i = 0; i < ja.length(); i++) {
					item = (T) g.getObject(Class.forName(className));
					item.Parse(ja.getJSONObject(i).toString());
					items.add(item);
				}
			}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			code = -1;
			msg = e.getLocalizedMessage();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void ParseBase(JSONObject jo) throws JSONException {
		code = jo.getInt("code");
		msg = jo.has("msg") ? jo.getString("msg") : "";
		obj = jo.has("obj") ? jo.getString("obj") : "";

		// A page value whose text is "null" is skipped, leaving the default PageInfo; missing
		// sub-fields default to 0.
		String str_page = jo.has("page") ? jo.getString("page") : "";
		if (str_page.compareTo("null") != 0) {
			if (jo.has("page")) {
				JSONObject jo_page = jo.getJSONObject("page");
				page.total_count = jo_page.has("total_count") ? jo_page
						.getInt("total_count") : 0;
				page.page_count = jo_page.has("page_count") ? jo_page
						.getInt("page_count") : 0;
				page.page_no = jo_page.has("page_no") ? jo_page
						.getInt("page_no") : 0;
			}
		}

	}
}
