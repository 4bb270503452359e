package com.eltenix.letongmvp.net;

public class Generic {
	/**
	 * A new instance through the public no-argument constructor, or null if there is none.
	 */
	public Object getObject(Class<?> c) {
		try {
			return c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
