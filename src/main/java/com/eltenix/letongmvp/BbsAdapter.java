/*
 * Binds forum posts to list rows that show the author's nickname and the post text, reusing row
 * views through a cached holder.
 */
package com.eltenix.letongmvp;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.BbsItem;

import java.util.List;

public class BbsAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<BbsItem> list;

	public BbsAdapter(Context context, List<BbsItem> _list) {
		listContainer = LayoutInflater.from(context);
		this.list = _list;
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

	/**
	 * Content starting with LLTT is stored as Base64: the prefix is stripped and the rest is
	 * decoded, so LLTTaGk= shows as hi.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		BbsItem item = list.get(position);
		ViewCache vc;
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.bbs, null);
			vc.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			vc.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}
		vc.tv_nickname.setText(item.nickname+"：");
		// The decoded text is written back into the item, so later binds no longer see the prefix
		// and each item is decoded only once.
		if(item.content.startsWith("LLTT")){
			item.content=item.content.replaceFirst("LLTT", "");
			item.content = new String(Base64.decode((item.content).getBytes(), Base64.DEFAULT));
		}
		vc.tv_content.setText(item.content);

		return convertView;
	}

	/**
	 * Holds a row's text views so that a recycled row skips findViewById.
	 */
	static class ViewCache {
		TextView tv_nickname,tv_content;
	}

}
