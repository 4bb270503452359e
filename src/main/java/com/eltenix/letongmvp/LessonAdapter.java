/*
 * Shows lessons as a single-choice list. The chosen row is kept in checked_position and mirrored
 * into each item's bSelected, and each row's eye button opens ViewLessonActivity for that lesson
 * with the bShiChang flag passed through.
 */
package com.eltenix.letongmvp;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.LessonItem;

import java.util.List;

public class LessonAdapter extends BaseAdapter {

	private LayoutInflater listContainer;
	private List<LessonItem> list;
	private Context context;
	/**
	 * -1 means that no row has been selected yet.
	 */
	private int checked_position=-1;
	private Boolean bShiChang;
	
	public LessonAdapter(Context _context, List<LessonItem> _list,Boolean _bShiChang) {
		listContainer = LayoutInflater.from(_context);
		list = _list;
		context = _context;
		bShiChang = _bShiChang;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		final LessonItem item = list.get(position);

		final ViewCache vc;
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.lesson, null);
			vc.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vc.cb = (CheckBox) convertView.findViewById(R.id.cb);
			vc.btn_eye = (ImageButton) convertView.findViewById(R.id.btn_eye);
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}

		vc.tv_name.setText(item.name);

		vc.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking never clears checked_position; only checking another row moves the
				// selection. Every item is updated, so a row scrolled out of view cannot keep an
				// old selection.
				if(isChecked){
					checked_position=position;
					for(LessonItem it : list){
						it.bSelected = false;
					}
					item.bSelected = true;
				}
				notifyDataSetChanged();
			}
		});
		
		// Each bind sets the checkbox from checked_position and rewrites bSelected to match, so
		// bSelected follows the stored position; after row 2 is chosen, only item 2 stays selected
		// on redraw.
		if (checked_position == position) {
			vc.cb.setChecked(true);
			item.bSelected = true;
		} else {
			vc.cb.setChecked(false);
			item.bSelected = false;
		}
		

		// The lesson id and the flag given to the constructor are passed to the viewer unchanged.
		vc.btn_eye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context,
						ViewLessonActivity.class);
				i.putExtra("lesson_id", item.id);
				i.putExtra("bShiChang", bShiChang);
				context.startActivity(i);
			}
		});

		return convertView;
	}

	static class ViewCache {
		TextView tv_name;
		CheckBox cb;
		ImageButton btn_eye;
	}
}
