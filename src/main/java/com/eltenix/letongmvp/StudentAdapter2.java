/*
 * Binds a list of StudentItem records to read-only rows showing a nickname and a photo loaded from
 * a URL. getView inflates the student2 layout only when no recycled row is given, and otherwise
 * takes the child views from the ViewCache stored in the row's tag.
 */
package com.eltenix.letongmvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.StudentItem;

import java.util.List;

public class StudentAdapter2 extends BaseAdapter {  
    private LayoutInflater listContainer;  
    private List<StudentItem> list;

    public StudentAdapter2(Context context, List<StudentItem> _list) {  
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

    /**
     * Attached to each inflated row with setTag, so a recycled row skips the findViewById lookups.
     */
    static class ViewCache {  
        TextView tv_nickname;
        QiniuImageView iv_photo;
    } 
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	final StudentItem item = list.get(position);
    	ViewCache vc = null;
        if (convertView == null) {  
        	vc = new ViewCache();  	              
            convertView = listContainer.inflate(R.layout.student2, null);
            vc.tv_nickname = (TextView)convertView.findViewById(R.id.tv_nickname);                         
            vc.iv_photo = (QiniuImageView)convertView.findViewById(R.id.iv_photo);           
            convertView.setTag(vc);
        } else {
        	vc =  (ViewCache)convertView.getTag();
        }

        vc.tv_nickname.setText(item.nickname);
        String str_photo = item.photo;
        if(str_photo.endsWith("0") && str_photo.startsWith("http://wx")) {
        	str_photo = str_photo.substring(0, str_photo.length() - 1) + "96";
        }       
    	vc.iv_photo.setImageUrl(str_photo);

    	return convertView;
    }
}
