/*
 * Binds homework-group rows to the hwgroup layout, choosing the image, counters and type badge
 * from each item's h_type. Each row lets a teacher open the images, open the answer screen or
 * delete the group. Deletion calls the server on a new thread and applies the outcome on the UI
 * thread, removing the item from the list this adapter shares with its caller. The context must be
 * an Activity whose Application is MyApp, because the constructor and the answer and delete
 * handlers cast it.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.HWGroupItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.util.List;

public class HWGroupAdapter extends BaseAdapter {

	private LayoutInflater listContainer;
	private List<HWGroupItem> list;
	private Context context;
	private MyApp myApp;

	public HWGroupAdapter(Context context, List<HWGroupItem> _list) {
		listContainer = LayoutInflater.from(context);
		list = _list;
		this.context = context;
		this.myApp = (MyApp) ((Activity) context).getApplication();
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
		final HWGroupItem item = list.get(position);

		final ViewCache vc;
		// Child views are looked up once per inflated row and kept in the tag for reuse.
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.hwgroup, null);
			vc.iv_img = (QiniuImageView) convertView.findViewById(R.id.iv_img);
			vc.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			vc.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			vc.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
			vc.tv_count_no_bbs = (TextView) convertView
					.findViewById(R.id.tv_count_no_bbs);
			vc.tv_count_all = (TextView) convertView
					.findViewById(R.id.tv_count_all);

			vc.rl_right = (RelativeLayout) convertView
					.findViewById(R.id.rl_right);

			vc.btn_delete = (ImageButton)convertView.findViewById(R.id.btn_delete);
			
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}
		// Every row gets this default image first; the first two type branches replace it, and the
		// last branch keeps it when img_url is 10 characters or shorter.
		vc.iv_img.setImageResource(R.drawable.zhinengerji2);
		if (item.h_type.compareTo("听奏") == 0) {
			vc.iv_img.setImageResource(R.drawable.zhinengerji);
			vc.tv_count_no_bbs.setVisibility(View.GONE);
			vc.tv_count_all.setVisibility(View.GONE);
		} else if (item.h_type.compareTo("伴奏") == 0) {
			// A fixed image-processing query is appended to the stored URL before loading.
			vc.iv_img.setImageUrl(item.img_url + "?imageView2/2/w/400/h/400");
			vc.tv_count_no_bbs.setVisibility(View.GONE);
			vc.tv_count_all.setVisibility(View.GONE);
		} else {
			// URLs of 10 characters or fewer are not loaded, so the default image stays.
			if (item.img_url.length() > 10) {
				vc.iv_img.setImageUrl(item.img_url
						+ "?imageView2/2/w/400/h/400");
			}
			vc.tv_count_no_bbs.setVisibility(View.VISIBLE);
			vc.tv_count_all.setVisibility(View.VISIBLE);
		}
		vc.tv_date.setText(item.create_date);
		vc.tv_type.setText(item.h_type);

		// Only these five checks change the badge background. The prefix check gives any type
		// starting with that dotted prefix the same background as the type compared just above it.
		if (item.h_type.compareTo("弹奏") == 0) {
			vc.tv_type.setBackgroundResource(R.drawable.type_tanzou);
		}

		if (item.h_type.compareTo("听奏") == 0) {
			vc.tv_type.setBackgroundResource(R.drawable.type_tingzou);
		}

		if (item.h_type.startsWith("练耳.")) {
			vc.tv_type.setBackgroundResource(R.drawable.type_tingzou);
		}

		if (item.h_type.compareTo("视唱") == 0) {
			vc.tv_type.setBackgroundResource(R.drawable.type_shichang);
		}

		if (item.h_type.compareTo("伴奏") == 0) {
			vc.tv_type.setBackgroundResource(R.drawable.type_banzou);
		}

		vc.tv_remark.setText(item.remark);
		// The counter text is set for every row, but the branches above make it visible only in
		// the last case.
		vc.tv_count_no_bbs.setText("待点评：" + item.count_no_bbs + " 份");
		vc.tv_count_all.setText("已提交：" + item.count_submit + "/" + item.count_all
				+ " 人");

		// Follows the image rule above: the first type opens nothing, and other types open the
		// image viewer only when img_url is longer than 10 characters, passing the group id with
		// an empty homework id.
		vc.iv_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.h_type.compareTo("听奏") == 0) {
					// listening homework has no images to show
				} else {
					if (item.img_url.length() > 10) {
						Intent i = new Intent(context,
								ViewMultiImageActivity.class);
						i.putExtra("homework_id", "");
						i.putExtra("group_id", item.group_id);
						context.startActivity(i);
					}
				}
			}
		});

		vc.rl_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started for a result with request code 3, so the hosting Activity's
				// onActivityResult receives what the answer screen returns.
				Intent i = new Intent(context, AnswerActivity.class);
				i.putExtra("group_id", item.group_id);
				((Activity) context).startActivityForResult(i,3);
			}
		});
		
		vc.btn_delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("确定要删除该作业吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int witch) {
								// The network call runs off the UI thread; invoke blocks until the
								// server replies, and only then is the result handed back to the
								// UI thread.
								new Thread() {
									public void run() {
										HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
												"teacher_delete_homework_group",
												StringResult.class.getName());
										hi.setParam("teacher_id",myApp.tResult.id);
										hi.setParam("homework_group_id", item.group_id);
										final JResult<StringResult> result = hi.invoke(false);

										((Activity)context).runOnUiThread(new Runnable() {
											public void run() {
												// A code of 0 means success: the item is removed
												// from the shared list and the list view is redrawn.
												// Any other code shows the server message in a toast
												// and keeps the row.
												if (result.code == 0) {
													list.remove(item);
													notifyDataSetChanged();
												} else {
													Toast.makeText(context, result.msg,Toast.LENGTH_SHORT).show();
												}
											}
										});

									}
								}.start();
								// The dialog closes right away, before the request finishes.
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int witch) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		return convertView;
	}

	static class ViewCache {
		QiniuImageView iv_img;
		TextView tv_date;
		TextView tv_type;
		TextView tv_remark;
		TextView tv_count_no_bbs;
		TextView tv_count_all;
		RelativeLayout rl_right;
		ImageButton btn_delete;
	}
}
