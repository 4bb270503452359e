package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;

public class StringResult implements IJsonParse {
	public String result;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		// The whole obj text is kept as it came, for example an upload token.
		result = jsonStr;
	}
}
