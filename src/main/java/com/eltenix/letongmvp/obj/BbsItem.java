package com.eltenix.letongmvp.obj;

/**
 * Plain holder filled field by field in HomeworkItem.parseBbsList. It does no parsing itself.
 */
public class BbsItem {

	public String nickname;
	public String content;
	public String create_date;
	public String type;
}
