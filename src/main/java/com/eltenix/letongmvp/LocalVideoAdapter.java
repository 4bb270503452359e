/*
 * Lists local video files with a name, a line giving length, size and date, and a first-frame
 * thumbnail, and lets the user check one file and play it in an external viewer. The selection
 * lives in each item's b_check. A checkbox click clears it on every item, sets it on the clicked
 * one and redraws, and each bind copies b_check back to the box.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.LocalVideoItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocalVideoAdapter extends BaseAdapter {

	private LayoutInflater listContainer;
	private List<LocalVideoItem> list;
	private Context context;
	
	public LocalVideoAdapter(Context context, List<LocalVideoItem> _list) {
		listContainer = LayoutInflater.from(context);
		list = _list;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return list.size();

	}

	@Override
	public Object getItem(int position) {
		return list.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final LocalVideoItem item = list.get(position);

		final ViewCache vc;
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.local_video, null);
			vc.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vc.tv_length = (TextView) convertView.findViewById(R.id.tv_length);
			vc.iv_photo = (QiniuImageView) convertView.findViewById(R.id.iv_photo);
			vc.cb = (CheckBox) convertView.findViewById(R.id.cb);
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}

		vc.tv_name.setText(item.file_name);
		
		// Size uses integer division into the largest unit it reaches: 5000 bytes gives 4KB and
		// 1,572,864 bytes gives 1MB. A size of 1024 GB or more leaves the text empty.
		String size="";
		if(item.file_size<1024){
			size=item.file_size + "B ";
		}else if(item.file_size<1024*1024){
			size=item.file_size/1024 + "KB ";
		}else if(item.file_size<1024*1024*1024){
			size=item.file_size/1024/1024 + "MB ";
		}else if(item.file_size<1024L*1024*1024*1024){
			size=item.file_size/1024/1024/1024 + "GB ";
		}
		
		// video_length is divided by 1000 into seconds. Under 60 seconds only seconds are printed;
		// otherwise minutes and the remaining seconds are printed, so 125000 gives 2分5秒.
		String length="";
		if(item.video_length/1000<60){
			length = item.video_length/1000 +"秒 ";
		}else{
			length = item.video_length/1000/60 +"分"+item.video_length/1000%60+"秒 ";
		}
		
		// create_date is read as epoch milliseconds and formatted with the device's default
		// locale.
		vc.tv_length.setText(length+size+new SimpleDateFormat( "yyyyMMdd HH:mm:ss",Locale.getDefault()).format(new Date(item.create_date)) );
		vc.cb.setChecked(item.b_check);
		// A click listener is used rather than a checked-change listener, so the setChecked call
		// above does not trigger it.
		vc.cb.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				for (LocalVideoItem i : list) {
					i.b_check = false;
				}	
				item.b_check = true;
				notifyDataSetChanged();
			}
		});
		
		// Extracts a frame from the file on every bind. If extraction throws or returns null, the
		// image view is left as it was, and release runs in all cases.
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try{
			mmr.setDataSource(item.file_path);
			Bitmap bmp = mmr.getFrameAtTime();
			if(null != bmp){
				vc.iv_photo.setImageBitmap(bmp);
			}
		}catch(Exception e){
		}finally{
			try{
				mmr.release();
			}catch(Exception e){
			}
		}
		
		vc.iv_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Sends an ACTION_VIEW intent typed as video/mp4, so an installed player handles
				// the file.
				Uri uri = Uri.fromFile(new File(item.file_path));
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(uri, "video/mp4");
		        context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	static class ViewCache {
		QiniuImageView iv_photo;
		TextView tv_name;
		TextView tv_length;
		CheckBox cb;
	}
}
