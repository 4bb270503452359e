/*
 * Binds a list of StudentItem records to selectable rows, each showing a nickname, a photo loaded
 * from a URL and a check box. getView reuses recycled rows through a ViewCache kept in the row's
 * tag. Ticking a box writes into the item's bCheck field, so the caller's list itself holds the
 * selection.
 */
package com.eltenix.letongmvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.StudentItem;

import java.util.List;

public class StudentAdapter extends BaseAdapter {  
    private LayoutInflater listContainer;  
    private List<StudentItem> list;

    public StudentAdapter(Context context, List<StudentItem> _list) {  
        listContainer = LayoutInflater.from(context);   
        list = _list;
    }  
    public int getCount() {  
        return list.size();  
    }  
    public Object getItem(int position) { 
        return list.get(position);  
    }  
    /**
     * The position doubles as the id, so ids only stay stable while the list is unchanged.
     */
    public long getItemId(int position) {  
        return position;  
    }  
  
    static class ViewCache {  
        TextView tv_nickname;
        QiniuImageView iv_photo;
        CheckBox cb;  
    } 
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	final StudentItem item = list.get(position);
    	ViewCache vc = null;
        if (convertView == null) { 
        	vc = new ViewCache();  	              
            convertView = listContainer.inflate(R.layout.student, null);
            vc.tv_nickname = (TextView)convertView.findViewById(R.id.tv_nickname);                         
            vc.iv_photo = (QiniuImageView)convertView.findViewById(R.id.iv_photo);
            vc.cb = (CheckBox)convertView.findViewById(R.id.cb);
            convertView.setTag(vc);
        } else {
        	vc =  (ViewCache)convertView.getTag();
        }

        // Resets the photo first, so a recycled row does not keep the previous student's image.
        vc.iv_photo.setImageResource(R.drawable.ic_launcher);
        // Replaced before setChecked below, so restoring this item's state cannot fire an old
        // listener bound to the item the row last showed.
        vc.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.bCheck = isChecked;
			}
		});

        vc.tv_nickname.setText(item.nickname);
        vc.cb.setChecked(item.bCheck);
        String str_photo = item.photo;
        // A matching URL ending ".../a/0" becomes ".../a/96"; other URLs pass through unchanged.
        if(str_photo.endsWith("0") && str_photo.startsWith("http://wx")) {
        	str_photo = str_photo.substring(0, str_photo.length() - 1) + "96";
        }       
    	vc.iv_photo.setImageUrl(str_photo);

    	return convertView;
    }
}
