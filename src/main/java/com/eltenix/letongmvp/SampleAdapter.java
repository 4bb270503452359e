/*
 * Binds each SampleItem of a caller-owned list to a row from R.layout.sample, showing the teacher
 * photo, title, date, remark, a video frame and a nested ListView of BbsItem comments sized to fit
 * all its rows. Each row's buttons act on that row's item. Delete (teacher mode only) and comment
 * post to the server on a background thread and apply the outcome on the UI thread. Share opens a
 * popup built by initPop that hands off to wechatShare, and the play overlay starts an external
 * player and logs the play. A successful delete removes the item from the caller's list in place.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.BbsItem;
import com.eltenix.letongmvp.obj.SampleItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SampleAdapter extends BaseAdapter {
	private LayoutInflater listContainer; // 视图容器
	/**
	 * The caller's list object itself, so deletes made here and the caller's own changes both show
	 * after notifyDataSetChanged.
	 */
	private List<SampleItem> list;
	private Context context;
	private MyApp myApp;
	/**
	 * Holds the input field of the most recently opened comment dialog; the post handler reads it
	 * again after the server reply to build the new BbsItem.
	 */
	private EditText et_pl;
	/**
	 * When true, the delete button is shown and comments go through the teacher endpoint with
	 * teacher_id; otherwise the student endpoint and student_id are used.
	 */
	private boolean bTeacher;

	public SampleAdapter(Context context, List<SampleItem> _list,
			boolean _bTeacher) {
		listContainer = LayoutInflater.from(context);
		list = _list;
		this.context = context;
		bTeacher = _bTeacher;
		// The context must be an Activity whose application is a MyApp, or this cast fails; the
		// callbacks below also cast it to Activity for runOnUiThread.
		myApp = (MyApp) ((Activity) context).getApplication();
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
		// The id is just the position, so ids shift when an earlier item is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SampleItem item = list.get(position);
		ViewCache vc;
		// A fresh row is inflated and its child views are looked up once, then kept as the tag;
		// recycled rows take the cached views from the tag instead.
		if (convertView == null) {
			vc = new ViewCache();
			convertView = listContainer.inflate(R.layout.sample, null);
			vc.iv_photo = (QiniuImageView) convertView
					.findViewById(R.id.iv_photo);
			vc.tv_nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			vc.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			vc.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			vc.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
			vc.iv_video = (QiniuImageView) convertView
					.findViewById(R.id.iv_video);
			vc.lv_bbs = (ListView) convertView.findViewById(R.id.lv_bbs);
			vc.iv_bofang = (ImageView) convertView.findViewById(R.id.iv_bofang);
			vc.btn_share = (ImageButton) convertView
					.findViewById(R.id.btn_share);
			vc.btn_msg = (ImageButton) convertView.findViewById(R.id.btn_msg);
			vc.btn_delete = (ImageButton) convertView
					.findViewById(R.id.btn_delete);
			convertView.setTag(vc);
		} else {
			vc = (ViewCache) convertView.getTag();
		}
		String str_photo = item.teacher_photo;
		if (str_photo.endsWith("0") && str_photo.startsWith("http://wx")) {
			str_photo = str_photo.substring(0, str_photo.length() - 1) + "96";
		}
		vc.iv_photo.setImageUrl(str_photo);
		vc.tv_nickname.setText(item.teacher_name);
		vc.tv_remark.setText(item.remark);
		vc.tv_title.setText(item.title);
		// Shows only the first ten characters of create_date, so the field must be at least that
		// long.
		vc.tv_date.setText(item.create_date.substring(0, 10));
		// Reset to the placeholder first so a recycled row does not keep the previous item's frame
		// when this item has no video.
		vc.iv_video.setImageResource(R.drawable.ic_launcher);
		// A video_url of ten characters or fewer counts as no video: the play overlay is hidden
		// and the placeholder stays. Otherwise a frame image is loaded from the video URL with the
		// suffix appended.
		if(item.video_url.length()<=10)
		{
			vc.iv_bofang.setVisibility(View.GONE);
		}
		else
		{
			vc.iv_bofang.setVisibility(View.VISIBLE);
			vc.iv_video.setImageUrl(item.video_url + "?vframe/jpg/offset/1");
		}

		// A new nested adapter is built on every bind around the item's own bbs_list, so comments
		// later added to that list appear once ba is notified.
		final BbsAdapter ba = new BbsAdapter(context, item.bbs_list);
		vc.lv_bbs.setAdapter(ba);
		ba.notifyDataSetChanged();

		// A ListView inside a list row does not size itself to its content, so every comment row
		// is built and measured here and the sum plus dividers becomes a fixed height; three rows
		// of 40 px with 1 px dividers give 120 + 1 * 2 = 122.
		int totalHeight = 0;
		for (int i = 0; i < ba.getCount(); i++) {
			View listItem = ba.getView(i, null, vc.lv_bbs);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = vc.lv_bbs.getLayoutParams();
		params.height = totalHeight + vc.lv_bbs.getDividerHeight()
				* (ba.getCount() - 1);
		vc.lv_bbs.setLayoutParams(params);

		// Visibility is set on every bind, hidden first and then shown for teachers, because a
		// recycled row may still carry an earlier setting.
		vc.btn_delete.setVisibility(View.GONE);
		if (bTeacher) {
			vc.btn_delete.setVisibility(View.VISIBLE);
		}
		// Listeners are reattached on each bind so they capture this position's item rather than
		// the one the recycled row last showed.
		vc.btn_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setMessage("确定要删除该精品课堂吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int witch) {
								// The delete request runs off the main thread, and the dialog
								// closes at once without waiting for it. On result code 0 the item
								// is removed from the shared list and the adapter refreshed; any
								// other code shows the server's message.
								new Thread() {
									@Override
									public void run() {
										HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
												"teacher_delete_sample",
												StringResult.class.getName());
										hi.setParam("teacher_id",
												myApp.tResult.id);
										hi.setParam("sample_id",
												item.id);
										final JResult<StringResult> result = hi
												.invoke(false);
										((Activity) context)
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (result.code == 0) {
															list.remove(item);
															SampleAdapter.this.notifyDataSetChanged();
														} else {
															Toast.makeText(
																	context,
																	result.msg,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
												});
									}
								}.start();
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int witch) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		vc.btn_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing needs a video_url of at least ten characters; shorter values only show a
				// toast.
				if (item.video_url.length() < 10) {
					Toast.makeText(context, "暂无视频，无法分享。",
							Toast.LENGTH_SHORT).show();
				} else {
					// initPop builds a new popup for this item on each click, so the menu's
					// handlers carry the current item's id, title and video URL.
					initPop(item.id, item.title, item.video_url);
					if (pop.isShowing()) {
						pop.dismiss();
					} else {
						pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					}
				}
			}
		});
		vc.btn_msg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before its window content is replaced. FLAG_ALT_FOCUSABLE_IM
				// is cleared so the EditText inside can bring up the soft keyboard.
				final AlertDialog dlg_pl = new AlertDialog.Builder(context)
						.create();
				dlg_pl.setCanceledOnTouchOutside(true);
				dlg_pl.show();
				Window win = dlg_pl.getWindow();
				win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				win.setContentView(R.layout.dialog_input);

				Button btn_ok = (Button) win.findViewById(R.id.btn_ok);
				et_pl = (EditText) win.findViewById(R.id.et_pl);
				TextView tv_title = (TextView) win.findViewById(R.id.tv_title);
				tv_title.setText("我要留言");

				ImageButton btn_close = (ImageButton) win
						.findViewById(R.id.btn_close);
				btn_close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg_pl.dismiss();
					}
				});
				btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String text = et_pl.getText().toString();
						// Empty input only shows a toast and leaves the dialog open.
						if (text.length() == 0) {
							Toast.makeText(context, "请输入内容",
									Toast.LENGTH_SHORT).show();
						} else {
							// Endpoint and id parameter follow the adapter's role; the id comes
							// from myApp.tResult in both cases.
							final String func = bTeacher ? "teacher_add_bbs_sample"
									: "student_add_bbs_sample";
							final String idParam = bTeacher ? "teacher_id"
									: "student_id";
							new Thread() {
								@Override
								public void run() {
									HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
											func, StringResult.class.getName());
									hi.setParam(idParam, myApp.tResult.id);
									hi.setParam("sample_id", item.id);
									hi.setParam("content", text);
									hi.setParam("video_url", "");
									final JResult<StringResult> result = hi
											.invoke(false);
									((Activity) context)
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// On success the new comment is appended locally
													// with the current user's nickname instead of
													// reloading, ba redraws the nested list and the
													// dialog closes. On failure the dialog stays open
													// and the server message is shown.
													if (result.code == 0) {
														BbsItem bi = new BbsItem();
														bi.nickname = myApp.tResult.nickname;
														bi.content = et_pl
																.getText()
																.toString();
														item.bbs_list.add(bi);
														ba.notifyDataSetChanged();
														dlg_pl.dismiss();
													} else {
														Toast.makeText(
																context,
																result.msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											});
								}
							}.start();

						}
					}
				});
			}
		});
		vc.iv_bofang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Playback goes to whatever app handles video/mp4 for this URL, while a play-log
				// request for the sample is sent on a background thread; only a failed log shows a
				// message.
				Uri uri = Uri.parse(item.video_url);
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setDataAndType(uri, "video/mp4");
				context.startActivity(intent);

				new Thread() {
					@Override
					public void run() {
						HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
								"sample_play_log", StringResult.class.getName());
						hi.setParam("sample_id", item.id);
						final JResult<StringResult> result = hi.invoke(false);
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result.code != 0) {
									Toast.makeText(context, result.msg,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();
			}
		});

		return convertView;
	}

	/**
	 * Builds a webpage share message whose link carries the video URL and id as query parameters,
	 * using the prefixed title as both title and description. flag 0 sends to a WeChat chat
	 * session, any other value to the timeline.
	 */
	private void wechatShare(final int flag, final String homework_id,
			final String title, final String video_url) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://share.example:1088/page/jingpin.html?video_url="
				+ video_url + "&homework_id=" + homework_id;
		final WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "少儿钢琴公开课：" + title;
		msg.description = "少儿钢琴公开课：" + title;
		new Thread() {
			@Override
			public void run() {
				// The thumbnail is a 400 by 400 frame fetched from the video URL on this
				// background thread, since Android forbids network access on the main thread. If
				// the fetch or decode fails, the message is sent without one.
				Bitmap thumb = null;
				try {
					URL url = new URL(video_url
							+ "?vframe/jpg/offset/1/w/400/h/400");
					thumb = BitmapFactory.decodeStream(url.openStream());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (thumb != null) {
					msg.setThumbImage(thumb);
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds serves as the request's transaction tag.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
						: SendMessageToWX.Req.WXSceneTimeline;
				myApp.wx_api.sendReq(req);
			}
		}.start();
	}

	/**
	 * Holds the popup most recently built by initPop; the share button and the menu's own handlers
	 * all use this field.
	 */
	private PopupWindow pop;

	/**
	 * Inflates R.layout.share_menu into a full-width popup with three targets. Cancel just closes
	 * it, while rl0 and rl1 close it and call wechatShare with flag 0 or 1 for the given sample.
	 */
	private void initPop(final String sample_id,
			final String title, final String video_url) {
		View view = LayoutInflater.from(context).inflate(R.layout.share_menu,
				null);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// An empty background drawable is set so the outside-touch setting can dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);
		RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);

		RelativeLayout rl_cancel = (RelativeLayout) view
				.findViewById(R.id.rl_cancel);
		rl_cancel.setOnClickListener(new OnClickListener() { // 取消按钮
					@Override
					public void onClick(View v) {
						if (pop.isShowing()) {
							pop.dismiss();
						}
					}
				});
		rl0.setOnClickListener(new OnClickListener() { // 分享到微信联系人
					@Override
					public void onClick(View v) {
						if (pop.isShowing()) {
							pop.dismiss();
						}
						wechatShare(0, sample_id, title, video_url);
					}
				});
		rl1.setOnClickListener(new OnClickListener() { // 分享到微信朋友圈
					@Override
					public void onClick(View v) {
						if (pop.isShowing()) {
							pop.dismiss();
						}
						wechatShare(1, sample_id, title, video_url);
					}
				});
	}

	/**
	 * Row view holder kept as the convertView tag so recycled rows skip findViewById.
	 */
	static class ViewCache {
		QiniuImageView iv_photo, iv_video;
		TextView tv_nickname, tv_title, tv_date, tv_remark;
		ListView lv_bbs;
		ImageView iv_bofang;
		ImageButton btn_share, btn_msg, btn_delete;
	}
}
