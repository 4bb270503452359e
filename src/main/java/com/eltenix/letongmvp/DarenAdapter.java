/*
 * Binds ranking rows of DarenItem to the daren layout and can send a web-page link to WeChat
 * through a share popup. getView reuses row views through the ViewCache tag, fills the text and
 * badge state from each item, and attaches a click handler that opens DarenActivity. initPop
 * builds the popup, whose two share rows both call wechatShare; the rows differ only in the flag
 * that picks the chat or timeline scene. The MyApp instance supplies the WeChat API handle and the
 * id in myApp.tResult that non-teacher clicks are checked against.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.eltenix.letongmvp.obj.DarenItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class DarenAdapter extends BaseAdapter {

	private LayoutInflater listContainer;
	private List<DarenItem> list;
	private Context context;
	private PopupWindow pop;
	private MyApp myApp;
	/**
	 * When true, every row opens DarenActivity on click; when false, only the row whose student_id
	 * equals myApp.tResult.id does.
	 */
	private boolean bTeacher;

	/**
	 * The context must be an Activity whose Application is MyApp, or the casts throw
	 * ClassCastException.
	 */
	public DarenAdapter(Context context, List<DarenItem> _list,boolean _bTeacher) {
		listContainer = LayoutInflater.from(context);
		list = _list;
		this.context = context;
		this.myApp = (MyApp) ((Activity) context).getApplication();
		bTeacher = _bTeacher;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Row ids are just positions, so an id moves to another item when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds a new popup on each call and stores it in pop, which the three row listeners read
	 * when clicked. A background drawable together with outside-touchable lets a tap outside the
	 * window dismiss it, and focusable lets it take key events such as back.
	 */
	private void initPop(final String student_id) {
		View view = LayoutInflater.from(context).inflate(R.layout.share_menu,
				null);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);

		RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
		RelativeLayout rl_cancel = (RelativeLayout) view
				.findViewById(R.id.rl_cancel);

		rl_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});

		// Each share row dismisses the popup before sending; flag 0 here goes to a chat session
		// and flag 1 below goes to the timeline.
		rl0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare(0, student_id);
			}
		});

		rl1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare(1, student_id);
			}
		});
	}

	private void wechatShare(int flag, final String student_id) {
		WXWebpageObject webpage = new WXWebpageObject();
		// The shared page is addressed by appending the student id as a query value.
		webpage.webpageUrl = "http://app.example:1088/page/piano_rank.html?student_id="+student_id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "天天音符-练琴达人榜";
		msg.description = "nickname的练琴榜";

		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Tags the request with the current time in milliseconds as its transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Any flag other than 0 selects the timeline.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		myApp.wx_api.sendReq(req);
	}

	/**
	 * Downloads and decodes an image synchronously. It returns null when the URL cannot be parsed,
	 * when connecting or reading throws IOException, or when the stream cannot be decoded. Android
	 * rejects network calls on the main thread, so this must run on a worker thread.
	 */
	private Bitmap returnBitmap(String url) {
		URL fileUrl = null;
		Bitmap bitmap = null;

		try {
			fileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (fileUrl == null) {
			return bitmap;
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) fileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final DarenItem item = list.get(position);

		final ViewCache vc;
		// A new row inflates the layout once and caches its child views in the tag; recycled rows
		// reuse that cache.
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.daren, null);
			vc.iv_photo = (QiniuImageView) convertView
					.findViewById(R.id.iv_photo);
			vc.tv_nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			vc.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
			vc.tv_info1 = (TextView) convertView.findViewById(R.id.tv_info1);
			vc.tv_info2 = (TextView) convertView.findViewById(R.id.tv_info2);
			vc.tv_daren = (TextView) convertView.findViewById(R.id.tv_daren);
			vc.iv_wuxing = (ImageView) convertView.findViewById(R.id.iv_wuxing);
			vc.iv_lianqin = (ImageView) convertView
					.findViewById(R.id.iv_lianqin);
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}
		// Reset first so a recycled row starts from the launcher icon instead of the previous
		// row's photo.
		vc.iv_photo.setImageResource(R.drawable.ic_launcher);
		String str_photo = item.photo;
		if (str_photo.endsWith("0") && str_photo.startsWith("http://wx")) {
			str_photo = str_photo.substring(0, str_photo.length() - 1) + "96";
		}
		vc.iv_photo.setImageUrl(str_photo);
		vc.tv_nickname.setText(item.nickname);
		vc.tv_score.setText(Integer.toString(item.score));
		vc.tv_info1.setText("本月完成" + item.this_month_zuoye_count + "个作业，"
				+ item.this_month_lianxi_count + "个练习");
		vc.tv_info2.setText("本月已获得" + item.this_month_fivestar_count + "次5星好评");

		// Both badges are hidden before this item's flags re-show them, because a recycled view
		// may still show the previous item's badges.
		vc.iv_wuxing.setVisibility(View.GONE);
		vc.iv_lianqin.setVisibility(View.GONE);

		if (item.last_month_fivestar_count_top1) {
			vc.iv_wuxing.setVisibility(View.VISIBLE);
		}
		if (item.last_month_lianqin_count_top1) {
			vc.iv_lianqin.setVisibility(View.VISIBLE);
		}
		// The label follows the same two flags: both flags give two lines, either one alone gives
		// its single line, and neither clears the text.
		if (item.last_month_fivestar_count_top1
				&& item.last_month_lianqin_count_top1) {
			vc.tv_daren.setText("上月5星达人\n上月练琴达人");
		} else if (item.last_month_fivestar_count_top1) {
			vc.tv_daren.setText("上月5星达人");
		} else if (item.last_month_lianqin_count_top1) {
			vc.tv_daren.setText("上月练琴达人");
		} else {
			vc.tv_daren.setText("");
		}

		// A fresh listener is attached on every bind, so a click uses this position's item and not
		// the item the view was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bTeacher == true) {
					Intent i = new Intent(DarenAdapter.this.context,
							DarenActivity.class);
					i.putExtra("student_id", item.student_id);
					i.putExtra("bTeacher", bTeacher);
					DarenAdapter.this.context.startActivity(i);
				} else {
					if (myApp.tResult.id.compareTo(item.student_id) == 0) {// 只能自己看自己
						Intent i = new Intent(DarenAdapter.this.context,
								DarenActivity.class);
						i.putExtra("student_id", item.student_id);
						i.putExtra("bTeacher", bTeacher);
						DarenAdapter.this.context.startActivity(i);
					}
				}
			}
		});

		return convertView;
	}

	static class ViewCache {
		QiniuImageView iv_photo;
		TextView tv_nickname;
		TextView tv_score;
		TextView tv_info1;
		TextView tv_info2;
		TextView tv_daren;

		ImageView iv_wuxing;
		ImageView iv_lianqin;
	}
}
