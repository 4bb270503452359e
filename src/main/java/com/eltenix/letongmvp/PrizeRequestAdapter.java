/*
 * Teacher-side list adapter for students' prize redemption requests. Each row shows the student's
 * photo, nickname and score, the prize image, the status, and the request and award dates. For a
 * pending request (status 0) the button sends "teacher_apply_prize" on a worker thread. On success
 * the row becomes status 1, and the prize cost is taken from the displayed score of every row that
 * belongs to that student. Tapping the prize image opens a larger copy in a dialog, and rows are
 * recycled through ViewCache.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.PrizeRequestItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.util.List;

public class PrizeRequestAdapter extends BaseAdapter {
	private LayoutInflater		listContainer; 		// 视图容器
    private List<PrizeRequestItem> 	list; 				// 数据集合
    private Context 			context;
    private MyApp				myApp;

    public PrizeRequestAdapter(Context context, List<PrizeRequestItem> _list) {
        listContainer = LayoutInflater.from(context);
        list = _list;
        this.context = context;
        // The context must be an Activity, both for this cast and for runOnUiThread after the
        // request.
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
        final PrizeRequestItem item = list.get(position);
        final ViewCache vc;
        
        // New rows inflate the layout and tag a ViewCache; recycled rows reuse it, so all views
        // and listeners below are set again for the current item.
        if (convertView == null) {
        	vc = new ViewCache();
        	convertView = listContainer.inflate(R.layout.prize_request, null);
        	vc.iv_photo = (QiniuImageView) convertView.findViewById(R.id.iv_photo);
        	vc.iv_prize_img = (QiniuImageView) convertView.findViewById(R.id.iv_prize_img);
        	vc.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
        	vc.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
        	vc.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
        	vc.tv_op_time = (TextView) convertView.findViewById(R.id.tv_op_time);
        	vc.btn_op = (Button) convertView.findViewById(R.id.btn_op);
            
            convertView.setTag(vc);
        } else {
			vc = (ViewCache) convertView.getTag();
		}
        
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
				iv_img.setImageUrl(item.prize_img + "?imageView2/0/w/1000/h/1000");
				iv_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg_pl.dismiss();
					}
				});
			}
		});
        
        vc.iv_photo.setImageUrl(item.photo);
        // prize_img must not be null; an empty string hides the prize image, and otherwise it is
        // made visible again in case a recycled row had hidden it.
        if (item.prize_img.length() == 0)
        	vc.iv_prize_img.setVisibility(View.GONE);
        else
        	vc.iv_prize_img.setVisibility(View.VISIBLE);
        vc.iv_prize_img.setImageUrl(item.prize_img + "?imageView2/0/w/100/h/100"); 
        vc.tv_nickname.setText(item.nickname);
        vc.tv_score.setText(Integer.toString(item.score));
        // Status 0 shows the award button, status 1 shows a disabled-style button marked as
        // awarded, and any other value hides the button and blanks the status text.
        if (item.status == 0) {
        	vc.tv_status.setText("申请兑换");
        	vc.btn_op.setBackgroundResource(R.drawable.button_prize_req);
            vc.btn_op.setText("奖给Ta");
            vc.btn_op.setVisibility(View.VISIBLE);
        } else if (item.status == 1) {
        	vc.tv_status.setText("已领取");
    		vc.btn_op.setBackgroundResource(R.drawable.btn_prize_disable);
    		vc.btn_op.setText("已奖励");
    		vc.btn_op.setVisibility(View.VISIBLE);
        } else {
        	vc.tv_status.setText("");
        	vc.btn_op.setVisibility(View.GONE);
        }
        String str_teacher = "";
        // Only the first ten characters of each time are shown, and strings of ten or fewer
        // characters count as missing. The award date stays blank until it is longer than ten, and
        // without a request time the whole line is empty.
        if (item.op_time_teacher.length() > 10)
        	str_teacher = item.op_time_teacher.substring(0, 10);
        if (item.op_time_student.length() > 10)
        	vc.tv_op_time.setText("申请日期：" + item.op_time_student.substring(0, 10) + "   兑换日期：" + str_teacher);
        else
        	vc.tv_op_time.setText("");
        
        vc.btn_op.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only pending requests send anything, so a tap on an awarded row does nothing.
				if (item.status == 0) {
					new Thread() {
						public void run() {
							HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("teacher_apply_prize", StringResult.class.getName());
							hi.setParam("teacher_id", myApp.tResult.id);
							hi.setParam("requestprize_id", item.id);
							final JResult<StringResult> result = hi.invoke(false);
							
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (result.code == 0) {
										item.status = 1;
										// row.score is treated as the student's score, repeated on
										// each of their rows, so every row with the same
										// student_id drops together: two rows at 100 with a
										// prize_score of 30 both show 70.
										for (PrizeRequestItem row : list)
											if (row.student_id.compareTo(item.student_id) == 0) {
												row.score -= item.prize_score;
											}
										PrizeRequestAdapter.this.notifyDataSetChanged();
										
									} else
										Toast.makeText(PrizeRequestAdapter.this.context, result.msg, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}.start();
				}
			}
		});
        
        return convertView;
    }
    
    /**
     * Caches one row's views so lookups happen only once per inflated row.
     */
    static class ViewCache {
    	QiniuImageView      iv_photo;
    	QiniuImageView 		iv_prize_img;
    	TextView       		tv_nickname;
    	TextView       		tv_score;
    	TextView       		tv_status;
    	TextView       		tv_op_time;
    	Button				btn_op;
    }
}
