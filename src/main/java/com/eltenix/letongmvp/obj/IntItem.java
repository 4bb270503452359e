/*
 * Reads a bare body as an int; text such as "3.5" throws NumberFormatException, not JSONException.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;

public class IntItem implements IJsonParse {
    public int num;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		num = Integer.parseInt(jsonStr);
	}
}
