/*
 * Binds BookItem objects to rows inflated from R.layout.book, reusing recycled rows through a
 * ViewCache kept in each row's tag. getView reads the item at the given position, fills in the
 * name and author, and hands the cover URL to the row's QiniuImageView.
 */
package com.eltenix.letongmvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.BookItem;

import java.util.List;

/**
 * One row per book: cover, name and author. Taps are handled by the list's item listener.
 */
public class BookAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<BookItem> list;

	/**
	 * Keeps the caller's list itself, so edits to that list appear once the list view redraws or
	 * notifyDataSetChanged is called.
	 */
	public BookAdapter(Context context, List<BookItem> _list) {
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
		TextView tv_name, tv_author;
		QiniuImageView iv_cover;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BookItem item = list.get(position);
		ViewCache vc;
		// The views are looked up by id only once per inflated row; a recycled row takes its
		// cached views from the tag.
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.book, null);
			vc.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vc.tv_author = (TextView) convertView.findViewById(R.id.tv_author);
			vc.iv_cover = (QiniuImageView) convertView.findViewById(R.id.iv_cover);
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}

		// A recycled row shows the placeholder until this book's cover has loaded.
		vc.iv_cover.setImageResource(R.drawable.ic_launcher);
		vc.tv_name.setText(item.name);
		vc.tv_author.setText(item.author);
		vc.iv_cover.setImageUrl(item.cover);

		return convertView;
	}
}
