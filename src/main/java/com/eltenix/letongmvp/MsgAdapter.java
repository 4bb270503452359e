/*
 * Binds MsgItem objects to rows inflated from R.layout.msg, using the same ViewCache reuse as the
 * other list adapters: a recycled row keeps its looked-up views in its tag, so only the texts and
 * the image change per position.
 */
package com.eltenix.letongmvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.MsgItem;

import java.util.List;

/**
 * One row per unread message: the writer's photo and nickname, the text and the date. getItem
 * returns the MsgItem, which NewMsgActivity reads on a tap.
 */
public class MsgAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<MsgItem> list;

	public MsgAdapter(Context context, List<MsgItem> _list) {
		listContainer = LayoutInflater.from(context);
		list = _list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	static class ViewCache {
		TextView tv_nickname, tv_content, tv_date;
		QiniuImageView iv_photo;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MsgItem item = list.get(position);
		ViewCache vc;
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.msg, null);
			vc.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			vc.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			vc.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			vc.iv_photo = (QiniuImageView) convertView.findViewById(R.id.iv_photo);
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}

		// The placeholder is set first, so a recycled row does not show the previous message's
		// photo while the new one loads.
		vc.iv_photo.setImageResource(R.drawable.ic_launcher);
		vc.tv_nickname.setText(item.nickname);
		vc.tv_content.setText(item.content);
		vc.tv_date.setText(item.create_date);
		String str_photo = item.photo;
		if (str_photo.endsWith("0") && str_photo.startsWith("http://wx")) {
			str_photo = str_photo.substring(0, str_photo.length() - 1) + "96";
		}
		vc.iv_photo.setImageUrl(str_photo);

		return convertView;
	}
}
