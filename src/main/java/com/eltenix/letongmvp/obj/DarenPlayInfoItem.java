/*
 * Reads two flags from a JSON object, each false when its key is absent. A present value that is
 * neither a boolean nor the text "true"/"false" makes Parse throw JSONException.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class DarenPlayInfoItem implements IJsonParse {
	public boolean is_lastmonth_fivestar_daren_and_not_play;
	public boolean is_lastmonth_lianqin_daren_and_not_play;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		is_lastmonth_fivestar_daren_and_not_play = jo.has("is_lastmonth_fivestar_daren_and_not_play") ? jo.getBoolean("is_lastmonth_fivestar_daren_and_not_play") : false;
		is_lastmonth_lianqin_daren_and_not_play = jo.has("is_lastmonth_lianqin_daren_and_not_play") ? jo.getBoolean("is_lastmonth_lianqin_daren_and_not_play") : false;
	}

}
