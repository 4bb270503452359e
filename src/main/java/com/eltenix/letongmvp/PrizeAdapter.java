/*
 * Student-side list adapter that shows prizes with an image, a name, the required score and a
 * status line, and lets the student ask to redeem one. Each row's text and button look depend on
 * item.status and on my_score, which the owner sets. Tapping the image opens a large version in a
 * dialog. The redeem button asks for confirmation, sends "student_request_prize_v2" on a worker
 * thread, and on success deducts the score locally and redraws. View lookups are cached per
 * recycled row in ViewCache.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.eltenix.letongmvp.obj.PrizeItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.util.List;

public class PrizeAdapter extends BaseAdapter {
    private LayoutInflater		listContainer; 		// 视图容器
    private List<PrizeItem> 	list; 				// 数据集合
    private Context 			context;
    private MyApp				myApp;
    /**
     * Set by the owner of the adapter; getView compares each prize's score against it, and a
     * successful redemption lowers it.
     */
    public int 					my_score;

    public PrizeAdapter(Context context, List<PrizeItem> _list) {
        listContainer = LayoutInflater.from(context);
        list = _list;
        this.context = context;
        // The context must be an Activity, both for this cast and for runOnUiThread after a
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
        final PrizeItem item = list.get(position);
        final ViewCache vc;
        
        // A new row inflates the layout and stores its ViewCache as the tag; a recycled row reuses
        // the cached views, so every field below is rewritten to clear the previous item's state.
        if (convertView == null) {
        	vc = new ViewCache();
        	convertView = listContainer.inflate(R.layout.prize, null);
        	vc.iv_prize_img = (QiniuImageView) convertView.findViewById(R.id.iv_prize_img);
        	vc.tv_name      = (TextView) convertView.findViewById(R.id.tv_name);
        	vc.tv_score     = (TextView) convertView.findViewById(R.id.tv_score);
        	vc.tv_status     = (TextView) convertView.findViewById(R.id.tv_status);
        	vc.btn_op       = (Button) convertView.findViewById(R.id.btn_op);
            
            convertView.setTag(vc);
        } else {
			vc = (ViewCache) convertView.getTag();
		}

        // The appended query asks the image service for a 100 by 100 variant for the row; the
        // dialog below asks for 1000 by 1000.
        vc.iv_prize_img.setImageUrl(item.img_url + "?imageView2/0/w/100/h/100"); 
        vc.tv_name.setText(item.name);
        vc.tv_score.setText(Integer.toString(item.score));
        // Status 0 means not yet requested, 1 requested and 2 collected, and only status 0 checks
        // the score; for example, a score of 80 with my_score at 50 shows that 30 more are needed.
        if (item.status == 0) {
        	if (item.score <= my_score) {
        		vc.tv_status.setText("恭喜，现在可以兑换奖品啦");
            	vc.btn_op.setBackgroundResource(R.drawable.button_prize_req);
                vc.btn_op.setText("兑换");
        	} else {
        		vc.tv_status.setText("还需 " + (item.score - my_score) + " 个乐豆，加油！");
        		vc.btn_op.setBackgroundResource(R.drawable.btn_prize_disable);
        		vc.btn_op.setText("兑换");
        	}
        } else if (item.status == 1) {
        	vc.tv_status.setText("已经申请兑换该奖品");
    		vc.btn_op.setBackgroundResource(R.drawable.btn_prize_disable);
    		vc.btn_op.setText("兑换");
        } else if (item.status == 2) {
        	vc.tv_status.setText("已领取奖品");
    		vc.btn_op.setBackgroundResource(R.drawable.btn_prize_disable);
    		vc.btn_op.setText("已领奖");
        }
        // Listeners are attached again on each call because the closures capture this position's
        // item, and a recycled row would otherwise act on an old one.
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
        
        vc.btn_op.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("确定要兑换该奖品吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int witch) {
						// The button stays clickable for every status, so the checks are repeated
						// here; nothing is sent when the score is too low or the prize is already
						// requested.
						if (item.score <= my_score && item.status == 0) {
							new Thread() {
								public void run() {
									HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("student_request_prize_v2", StringResult.class.getName());
									hi.setParam("student_id", myApp.tResult.id);
									hi.setParam("prize_id", item.id);
									final JResult<StringResult> result = hi.invoke(false);
									
									((Activity)context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (result.code == 0) {
												// The score is deducted locally without a reload: a
												// prize costing 30 with my_score at 50 leaves 20,
												// the item switches to status 1, and
												// notifyDataSetChanged redraws every row against the
												// new score.
												my_score -= item.score;
												item.b_request = true;
												item.status = 1;
												PrizeAdapter.this.notifyDataSetChanged();
											} else
												Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}.start();
						}
						
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int witch) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				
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
    	TextView       		tv_status;
    	Button				btn_op;
    }
}
