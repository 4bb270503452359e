/*
 * Contract for item types that fill themselves from JSON text.
 */
package com.eltenix.letongmvp.net;

import org.json.JSONException;

public interface IJsonParse {
	public void Parse(String json) throws JSONException;
}
