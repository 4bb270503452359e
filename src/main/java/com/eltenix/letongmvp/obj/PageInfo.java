package com.eltenix.letongmvp.obj;

/**
 * Plain counters with no parsing. They stay 0 until assigned.
 */
public class PageInfo {
	public int page_no; //当前页码
	public int page_count; //总页数
	public int total_count; //总记录条数
}
