/*
 * Holds one local video's file details and a check flag, with no parsing.
 */
package com.eltenix.letongmvp.obj;

public class LocalVideoItem {
	public String file_name;
	public String file_path;
	public long create_date;
	public int video_length;
	public int file_size;
	public boolean b_check;
}
