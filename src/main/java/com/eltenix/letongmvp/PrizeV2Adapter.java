/*
 * Teacher-side list adapter for the prize catalogue, where each row shows the prize image, its
 * name and the required score, along with an update button. The button opens UpdatePrizeActivity
 * with the prize's fields as extras, and the result returns to the hosting activity under
 * TeacherActivity.REQUEST_CODE_UPDATE_PRIZE. Tapping the image opens a larger copy in a dialog,
 * which closes when the image is tapped or when the user touches outside it.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.eltenix.letongmvp.obj.PrizeItemV2;

import java.util.List;

public class PrizeV2Adapter extends BaseAdapter {
    private LayoutInflater		listContainer; 		// 视图容器
    private List<PrizeItemV2> 	list; 				// 数据集合
    private Context 			context;
    private MyApp				myApp;
    public int 					my_score;

    public PrizeV2Adapter(Context context, List<PrizeItemV2> _list) {
        listContainer = LayoutInflater.from(context);
        list = _list;
        this.context = context;
        // The context must be an Activity, both for this cast and for startActivityForResult.
        myApp = (MyApp)((Activity)context).getApplication();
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
        final PrizeItemV2 item = list.get(position);
        final ViewCache vc;
        
        // New rows inflate the layout and tag a ViewCache; recycled rows reuse it, so the
        // listeners and texts below are bound to the current item on every call.
        if (convertView == null) {
        	vc = new ViewCache();
        	convertView = listContainer.inflate(R.layout.prizev2, null);
        	vc.iv_prize_img = (QiniuImageView) convertView.findViewById(R.id.iv_prize_img);
        	vc.tv_name      = (TextView) convertView.findViewById(R.id.tv_name);
        	vc.tv_score     = (TextView) convertView.findViewById(R.id.tv_score);
        	vc.btn_update   = (Button) convertView.findViewById(R.id.btn_update);
            
            convertView.setTag(vc);
        } else {
			vc = (ViewCache) convertView.getTag();
		}

        vc.btn_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the id, image URL, name and score so the edit screen opens with the
				// prize's current values.
				Intent i = new Intent(context, UpdatePrizeActivity.class);
				i.putExtra("prize_id", item.id);
				i.putExtra("str_photo", item.img_url);
				i.putExtra("name", item.name);
				i.putExtra("score", item.score);
				((Activity)context).startActivityForResult(i, TeacherActivity.REQUEST_CODE_UPDATE_PRIZE);
			}
		});
        // The appended query asks the image service for a 100 by 100 variant; the dialog asks for
        // 1000 by 1000.
        vc.iv_prize_img.setImageUrl(item.img_url + "?imageView2/0/w/100/h/100"); 
        vc.tv_name.setText("奖品名称： " + item.name);
        vc.tv_score.setText("兑换它需： " + item.score);
        vc.iv_prize_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog dlg_pl = new AlertDialog.Builder(context).create();
				dlg_pl.setCanceledOnTouchOutside(true);
				dlg_pl.show();
				Window win = dlg_pl.getWindow();
				win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				win.setContentView(R.layout.dialog_view_image);
				QiniuImageView iv_img = (QiniuImageView) win.findViewById(R.id.iv_img);
				iv_img.setImageUrl(item.img_url + "?imageView2/0/w/1000/h/1000");
				iv_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg_pl.dismiss();
					}
				});
			}
		});
        
        return convertView;
    }
    
    /**
     * Holds one row's views so findViewById runs only once per inflated row.
     */
    static class ViewCache {
    	QiniuImageView 		iv_prize_img;
    	TextView       		tv_name;
    	TextView       		tv_score;
    	Button				btn_update;
    }
}
