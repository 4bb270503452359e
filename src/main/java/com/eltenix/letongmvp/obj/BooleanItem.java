/*
 * Reads a bare response body as a boolean: only "true", in any letter case, gives true.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;

public class BooleanItem implements IJsonParse{
    public boolean b;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		b = Boolean.parseBoolean(jsonStr);
	}
}
