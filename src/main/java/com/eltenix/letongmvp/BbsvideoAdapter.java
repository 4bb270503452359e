package com.eltenix.letongmvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.BbsvideoItem;

import java.util.List;

/**
 * Single-choice list of earlier board videos. checked_position holds the selected row, -1 for
 * none; each item's bSelected follows it, and SelectBbsvideoActivity reads bSelected.
 */
public class BbsvideoAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<BbsvideoItem> list;
	private int checked_position = -1;

	public BbsvideoAdapter(Context context, List<BbsvideoItem> _list) {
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
		TextView tv_name, tv_time;
		CheckBox cb;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final BbsvideoItem item = list.get(position);
		ViewCache vc;
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.bbsvideo, null);
			vc.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vc.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			vc.cb = (CheckBox) convertView.findViewById(R.id.cb);
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}

		vc.tv_name.setText(item.name);
		vc.tv_time.setText(item.add_time);

		// Installed before setChecked, so the state set below reports this row's position.
		vc.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every item is updated here, not only the rows on screen, so a row scrolled out
				// of view cannot keep an old selection.
				if (isChecked) {
					checked_position = position;
					for (BbsvideoItem it : list) {
						it.bSelected = false;
					}
					item.bSelected = true;
				}
				notifyDataSetChanged();
			}
		});

		if (checked_position == position) {
			vc.cb.setChecked(true);
			item.bSelected = true;
		} else {
			vc.cb.setChecked(false);
			item.bSelected = false;
		}

		return convertView;
	}
}
