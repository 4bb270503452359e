/*
 * Shows one homework's details above its discussion thread and lets the user post text replies, or
 * video replies if they are a teacher. onCreate reads homework_id and bTeacher from the intent and
 * binds the views. It then calls initHomework and initList, and each starts a thread that calls an
 * HttpInvoke endpoint and hands the result back through runOnUiThread. Every successful post
 * appends the returned BbsDetailItem to the shared list and notifies the adapter that initList
 * created, so initList must run before any post finishes. Video files go from onC's menu through
 * onActivityResult to upload, which gets a token, uploads the file, then registers the video URL.
 */
package com.eltenix.letongmvp;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.BbsDetailItem;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BbsListWithheadActivity extends BaseActivity implements OnClickListener {

	private EditText et_b;
	private ListView lv;
	private ImageButton btn_refresh, btn_c;
	private Button btn_send;
	/**
	 * Backing data for the adapter. initList clears it and wraps it in a new adapter, and every
	 * post result is appended to it on the UI thread.
	 */
	private List<BbsDetailItem> list = new ArrayList<BbsDetailItem>();
	private BbsDetailAdapter adapter;
	private CustomProgressDialog cpd;
	private MyApp myApp;
	/**
	 * Taken from the intent, defaulting to false. It picks teacher or student endpoints in onSend,
	 * hides btn_c for students and is passed to the adapter.
	 */
	private boolean bTeacher;
	/**
	 * Sent with every request on this screen. getStringExtra gives null if the starting intent
	 * lacks the extra.
	 */
	public String homework_id;
	private TextView tv_date, tv_remark, tv_type;
	private QiniuImageView iv_homework, iv_answer;
	private RelativeLayout rl_homework, rl_answer;
	/**
	 * Stays null until initHomework succeeds, so onHomework and onPlay do nothing before then.
	 */
	private HomeworkItem item = null;
	private ImageView iv_bofang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbslist_withhead);

		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);

		homework_id = getIntent().getStringExtra("homework_id");
		bTeacher = getIntent().getBooleanExtra("bTeacher", false);

		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		lv = (ListView) findViewById(R.id.lv_bbs);
		btn_refresh.setOnClickListener(this);

		btn_c = (ImageButton) findViewById(R.id.btn_c);
		et_b = (EditText) findViewById(R.id.et_b);
		btn_send = (Button) findViewById(R.id.btn_send);

		btn_c.setOnClickListener(this);
		btn_send.setOnClickListener(this);

		if (bTeacher == false)
			btn_c.setVisibility(View.GONE);

		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		tv_type = (TextView) findViewById(R.id.tv_type);
		iv_homework = (QiniuImageView) findViewById(R.id.iv_homework);
		iv_answer = (QiniuImageView) findViewById(R.id.iv_answer);
		rl_answer = (RelativeLayout) findViewById(R.id.rl_answer);
		rl_homework = (RelativeLayout) findViewById(R.id.rl_homework);
		iv_bofang = (ImageView) findViewById(R.id.iv_bofang);
		iv_bofang.setOnClickListener(this);
		iv_homework.setOnClickListener(this);

		// Both requests run on their own threads and share the one progress dialog, so whichever
		// finishes first dismisses it.
		initHomework();
		initList();
	}

	private void initHomework() {
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				// With invoke(false) the code reads the single result.item, while initList passes
				// true and reads result.items.
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("homework_get_detail", HomeworkItem.class.getName());

				hi.setParam("homework_id", homework_id);
				final JResult<HomeworkItem> result = hi.invoke(false);

				BbsListWithheadActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code == 0) {
							item = result.item;
							// The date label is the first ten characters of create_date plus a
							// label. Type "练习记录" hides the homework image block and every other
							// type shows it.
							if (item.h_type.compareTo("练习记录") == 0) {
								tv_date.setText(item.create_date.substring(0, 10) + " 练习记录");
								rl_homework.setVisibility(View.GONE);
							} else {
								tv_date.setText(item.create_date.substring(0, 10) + " 课程作业");
								rl_homework.setVisibility(View.VISIBLE);
							}

							tv_remark.setText(item.remark);
							tv_type.setText(item.h_type);
							// "听奏" shows a local drawable and hides the answer block. Other types
							// load img_url with an image-processing suffix that bounds it to 400
							// by 400.
							if (item.h_type.compareTo("听奏") == 0) {
								iv_homework.setImageResource(R.drawable.zhinengerji);
								rl_answer.setVisibility(View.GONE);
							} else {
								iv_homework.setImageUrl(item.img_url + "?imageView2/2/w/400/h/400");
								rl_answer.setVisibility(View.VISIBLE);
							}

							// Sung types show a fixed drawable. "弹奏" and "练习记录" show a frame taken
							// one second into video_url. Any other type leaves iv_answer
							// untouched.
							if (item.h_type.compareTo("试唱") == 0 || item.h_type.compareTo("视唱") == 0) {
								iv_answer.setImageResource(R.drawable.homework_done);
							} else if (item.h_type.compareTo("弹奏") == 0) {
								iv_answer.setImageUrl(item.video_url + "?vframe/jpg/offset/1/w/400/h/400");
							} else if (item.h_type.compareTo("练习记录") == 0) {
								iv_answer.setImageUrl(item.video_url + "?vframe/jpg/offset/1/w/400/h/400");
							}
						} else {
							Toast.makeText(BbsListWithheadActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_refresh:
				onRefresh();
				break;
			case R.id.btn_c:
				onC();
				break;
			case R.id.btn_send:
				onSend();
				break;
			case R.id.iv_homework:
				onHomework();
				break;
			case R.id.iv_bofang:
				onPlay();
				break;
		}
	}

	/**
	 * "听奏" treats img_url as the audio to play in PlayTingzouActivity. Any other type opens the
	 * multi-image viewer by homework id.
	 */
	private void onHomework() {
		if (item == null)
			return;
		if (item.h_type.compareTo("听奏") == 0) {
			Intent i = new Intent(BbsListWithheadActivity.this, PlayTingzouActivity.class);
			i.putExtra("str_audio_url", item.img_url);
			startActivity(i);
		} else {
			Intent i = new Intent(this, ViewMultiImageActivity.class);
			i.putExtra("homework_id", item.id);
			startActivity(i);
		}
	}

	/**
	 * "试唱" and "视唱" open PlayAudioActivity with both URLs. Every other type, "弹奏" included, hands
	 * video_url as video/mp4 to whatever app handles ACTION_VIEW.
	 */
	private void onPlay() {
		if (item != null) {
			if (item.h_type.compareTo("弹奏") == 0) {
				Uri uri = Uri.parse(item.video_url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String type = "video/mp4";
				intent.setDataAndType(uri, type);
				startActivity(intent);
			} else if (item.h_type.compareTo("试唱") == 0 || item.h_type.compareTo("视唱") == 0) {
				Intent i = new Intent(BbsListWithheadActivity.this, PlayAudioActivity.class);
				i.putExtra("str_audio_url", item.video_url);
				i.putExtra("str_img_url", item.img_url);
				i.putExtra("homework_id", item.id);
				startActivity(i);
			} else {
				Uri uri = Uri.parse(item.video_url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String type = "video/mp4";
				intent.setDataAndType(uri, type);
				startActivity(intent);
			}
		}
	}

	/**
	 * Empty input only shows a toast. Otherwise the endpoint depends on role: teacher_add_bbs with
	 * teacher_id, or student_add_bbs with student_id, both set from myApp.tResult.id.
	 */
	private void onSend() {
		String text = et_b.getText().toString();
		// Content is "LLTT" plus Base64 of the text's bytes. Base64.DEFAULT ends with a line feed,
		// so "hi" is sent as "LLTTaGk=" followed by a newline.
		final String remark = "LLTT" + new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
		if (text.length() == 0) {
			Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			cpd.show(); // 等待对话框
			new Thread() {

				@Override
				public void run() {
					String func = "student_add_bbs";
					String param = "student_id";
					if (bTeacher) {
						func = "teacher_add_bbs";
						param = "teacher_id";
					}
					HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(func, BbsDetailItem.class.getName());

					hi.setParam("homework_id", homework_id);
					hi.setParam(param, myApp.tResult.id);
					hi.setParam("content", remark);

					final JResult<BbsDetailItem> result = hi.invoke(false);
					BbsListWithheadActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result.code == 0) {
								// The server's item is appended instead of reloading the thread.
								// The input is cleared only on success, so text that failed to
								// send stays editable.
								list.add(result.item);
								adapter.notifyDataSetChanged();
								et_b.setText("");
							} else {
								Toast.makeText(BbsListWithheadActivity.this, result.msg, Toast.LENGTH_SHORT).show();
							}
							cpd.dismiss();
						}
					});
					// end of thread
				}
			}.start();
		}
	}

	/**
	 * Teacher-only menu with three paths: btn_top records a new video, btn_bottom picks a video
	 * file from the device, btn_three chooses an existing thread video.
	 */
	private void onC() {
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();

		Window win = dlg_pl.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_bbsc);

		Button btn_top = (Button) win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);
		Button btn_three = (Button) win.findViewById(R.id.btn_three);

		btn_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();
				File savedir;
				String pic_dir;
				// Recordings are saved under the external storage root in "letongmvp/". The mount
				// check below stops capture when storage is unavailable.
				pic_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
				// 检测卡是否存在
				boolean bsdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

				if (!bsdCardExist) {
					Toast.makeText(BbsListWithheadActivity.this, "无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
				} else {
					savedir = new File(pic_dir);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}

					// The name is "LETONGMVP_VIDEO_H_" plus a yyyyMMdd_HHmmss stamp plus ".mp4".
					// cropVideoName keeps just that name, because upload uses it as the storage
					// key and as the tail of the posted URL.
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
					String path = pic_dir + "LETONGMVP_VIDEO_H_" + timeStamp + ".mp4";
					cropVideoName = "LETONGMVP_VIDEO_H_" + timeStamp + ".mp4";

					Intent intent = new Intent(BbsListWithheadActivity.this, CapVideoActivity.class);
					intent.putExtra("full_path_mp4", path);
					startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST);
				}
			}
		});
		btn_bottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
			}
		});
		btn_three.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();

				Intent i = new Intent(BbsListWithheadActivity.this, SelectBbsvideoActivity.class);
				i.putExtra("homework_id", homework_id);
				startActivityForResult(i, REQUEST_CODE_PICK_BBSVIDEO);
			}
		});
	}

	/**
	 * These codes tell the three launches from onC apart in onActivityResult.
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST = 1;
	private final int REQUEST_CODE_PICK_VIDEO = 2;
	private final int REQUEST_CODE_PICK_BBSVIDEO = 3;

	/**
	 * Shared between the UI thread and the upload threads. It must be set before upload starts,
	 * since the upload key and the registered URL both read it.
	 */
	private String cropVideoName;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled launches and any other result code are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CAPTURE_VIDEO_ACTIVITY_REQUEST:

					// CapVideoActivity returns the saved file path. The upload key is still the
					// timestamped name set in onC.
					final String str_video_path = data.getStringExtra("str_video_path");
					// 上传七牛
					upload(str_video_path);
					break;
				case REQUEST_CODE_PICK_VIDEO:
					// The content Uri is turned into a file path through the media DATA column. A
					// null cursor, an empty result or a missing column ends with a toast and no
					// upload.
					Uri uri = data.getData();
					String[] fpc = new String[] { MediaStore.Audio.Media.DATA };
					Cursor cs = getContentResolver().query(uri, fpc, null, null, null);
					String path = null;
					if (cs != null) {
						int index = cs.getColumnIndex(fpc[0]);
						if (cs.moveToFirst() && index >= 0)
							path = cs.getString(index);
						cs.close();
					}
					if (path == null) {
						Toast.makeText(this, "无法读取所选视频", Toast.LENGTH_SHORT).show();
						break;
					}

					// The picked file's own name becomes the upload key.
					File f = new File(path);
					cropVideoName = f.getName();

					// 上传七牛
					upload(path);
					break;
				case REQUEST_CODE_PICK_BBSVIDEO:
					// An already hosted video is posted by URL straight away, with no upload. The
					// content is the encoded input text, or "" when the box is empty.
					final String video_url = data.getStringExtra("video_url");
					final String video_name = data.getStringExtra("video_name");

					final String text = et_b.getText().toString();
					final String remark = "LLTT" + new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
					new Thread() {
						@Override
						public void run() {
							HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("teacher_add_bbs2", BbsDetailItem.class.getName());

							hi.setParam("teacher_id", myApp.tResult.id);
							hi.setParam("homework_id", homework_id);
							if (text.length() > 0) {
								hi.setParam("content", remark);
							} else {
								hi.setParam("content", "");
							}

							hi.setParam("video_url", video_url);

							final JResult<BbsDetailItem> result = hi.invoke(false);
							BbsListWithheadActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (result.code == 0) {
										list.add(result.item);
										adapter.notifyDataSetChanged();
										et_b.setText("");
									} else {
										Toast.makeText(BbsListWithheadActivity.this, result.msg, Toast.LENGTH_SHORT).show();
									}
									cpd.dismiss();
								}
							});
						}
					}.start();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Three steps run in a chain. First qiniu_get_token supplies the token in result.item.result.
	 * Then MyApp.um.put stores the file under cropVideoName. If that reports OK, teacher_add_bbs2
	 * registers the video with empty content. A failed token request or upload goes to failed with
	 * cpd and a message.
	 */
	private void upload(final String str_video_path) {
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class.getName());
				final JResult<StringResult> result = hi.invoke(false);
				if (result.code == 0) {
					File file = new File(str_video_path);
					MyApp.um.put(file, cropVideoName, result.item.result, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							if (!info.isOK()) {
								failed(cpd, "上传失败");
								return;
							}
							// A fresh thread keeps the blocking HttpInvoke call off whichever
							// thread delivers the upload callback.
							new Thread() {

								@Override
								public void run() {
									HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("teacher_add_bbs2", BbsDetailItem.class.getName());

									hi.setParam("teacher_id", myApp.tResult.id);
									hi.setParam("homework_id", homework_id);

									hi.setParam("content", "");

									// The URL is a fixed CDN prefix plus cropVideoName, so it
									// matches the key used in the upload above.
									hi.setParam("video_url", "http://video-cdn.example/" + cropVideoName);

									final JResult<BbsDetailItem> result = hi.invoke(false);
									BbsListWithheadActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (result.code == 0) {
												list.add(result.item);
												adapter.notifyDataSetChanged();
												et_b.setText("");
											} else {
												Toast.makeText(BbsListWithheadActivity.this, result.msg, Toast.LENGTH_SHORT).show();
											}
											cpd.dismiss();
										}
									});
									// end of thread
								}
							}.start();
						}
					}, null);
				} else {
					BbsListWithheadActivity.this.failed(cpd, result.msg);
				}
			}
		}.start();
	}

	/**
	 * Refresh rebuilds the whole thread and does not fetch only new replies.
	 */
	private void onRefresh() {
		initList();
	}

	/**
	 * The list is cleared and a new adapter set before the request, so the view empties at once.
	 * Replies arrive later in one addAll on the UI thread.
	 */
	private void initList() {
		list.clear();
		adapter = new BbsDetailAdapter(this, list, bTeacher);
		lv.setAdapter(adapter);

		cpd.show();

		new Thread() {
			@Override
			public void run() {
				HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("homework_get_bbs", BbsDetailItem.class.getName());

				hi.setParam("homework_id", homework_id);

				final JResult<BbsDetailItem> result = hi.invoke(true);

				BbsListWithheadActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code == 0) {
							list.addAll(result.items);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(BbsListWithheadActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		}.start();
	}

}
