/*
 * Builds a name from today's yyyyMMdd stamp, a hyphen and a random UUID, 45 characters in all.
 */
package com.eltenix.letongmvp.obj;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class GenFileName {

	public static String gen() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String timeStamp = sdf.format(new Date());
		UUID uuid = UUID.randomUUID();
		
		return new StringBuilder(timeStamp).append("-").append(uuid.toString()).toString();
	}
}
