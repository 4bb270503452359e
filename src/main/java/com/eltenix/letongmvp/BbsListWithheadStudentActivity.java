/*
 * Shows one homework item with its discussion thread for a student, and lets the student post
 * text, a photo or a video to that thread. onCreate reads homework_id from the launching intent,
 * then initHomework and initList each fetch data on a worker thread and hand the result back
 * through runOnUiThread, where item, list and the adapter are changed. Media posts go through
 * startActivityForResult: onActivityResult turns the result into a local file, then upload or
 * upload_pic fetches a token from qiniu_get_token and passes the file to MyApp.um.put. On a
 * successful upload, a second call to student_add_bbs4 adds the new post to list. The progress
 * dialog cpd is shown when each request starts and dismissed in its UI-thread callback.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.BbsDetailItem;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class BbsListWithheadStudentActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Id of the homework whose detail and thread are shown. It is read from the intent's
	 * "homework_id" extra and sent with each request except the token request.
	 */
	public String homework_id;
	private CustomProgressDialog cpd;
	private BbsDetailAdapter adapter;
	/**
	 * Backing data of adapter. initList clears and refills it, and the send and upload callbacks
	 * append the returned post; every change happens on the UI thread.
	 */
	private List<BbsDetailItem> list = new ArrayList<BbsDetailItem>();
	private RelativeLayout rlCamera, rlRecordVideo, rlPickVideo;
	private ImageButton btn_refresh, btn_c;
	private Button btn_send;
	private ListView lv;
	private LinearLayout ll_dlg;
	private EditText et_content;
	private TextView tv_date, tv_remark, tv_type;
	private RelativeLayout rl_homework, rl_answer;
	private QiniuImageView iv_homework;
	private QiniuImageView iv_answer;
	private ImageView iv_bofang;
	/**
	 * Homework detail from homework_get_detail. It stays null until that call succeeds, so
	 * onHomework and onPlay do nothing before then.
	 */
	private HomeworkItem item = null;

	private MyApp myApp;

	/**
	 * Folder on external storage for camera photos and their rescaled copies, built once when the
	 * class loads.
	 */
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/letongmvp/";
	private String origFileName;
	private String cropFileName;
	private String protraitPath = "";
	/**
	 * Path and file name of the rescaled photo written in onActivityResult. The name is also the
	 * upload key and the tail of the posted media_url.
	 */
	private String answer_local_path = "";
	private String answer_local_name = "";
	private File protraitFile;
	private Uri origUri;
	private Uri cropUri;

	/**
	 * Request codes that tell onActivityResult which launched screen returned, so the three values
	 * must stay distinct.
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 4;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST = 1;
	private static final int REQUEST_CODE_PICK_VIDEO = 2;

	/**
	 * Upload key for a video and last part of its posted media_url. It is set before recording or
	 * while resolving a picked video, and it is saved across recreation.
	 */
	private String cropVideoName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen recreated while the camera or the recorder is open gets back the names they write to.
		if (savedInstanceState != null) {
			origFileName = savedInstanceState.getString("origFileName");
			cropVideoName = savedInstanceState.getString("cropVideoName");
		}
		setContentView(R.layout.activity_bbslist_withhead_student);
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		homework_id = getIntent().getStringExtra("homework_id");
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		lv = (ListView) findViewById(R.id.lv_bbs);

		btn_refresh.setOnClickListener(this);

		ll_dlg = (LinearLayout) findViewById(R.id.ll_dlg);
		rlCamera = (RelativeLayout) findViewById(R.id.rla);
		rlRecordVideo = (RelativeLayout) findViewById(R.id.rlb);
		rlPickVideo = (RelativeLayout) findViewById(R.id.rlc);
		rlCamera.setOnClickListener(this);
		rlRecordVideo.setOnClickListener(this);
		rlPickVideo.setOnClickListener(this);

		btn_c = (ImageButton) findViewById(R.id.btn_c);
		et_content = (EditText) findViewById(R.id.et_b);
		btn_send = (Button) findViewById(R.id.btn_send);

		btn_c.setOnClickListener(this);
		btn_send.setOnClickListener(this);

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

		// Both loads run at the same time on their own threads, and each calls cpd.show and
		// cpd.dismiss on its own.
		initHomework();
		initList();
	}

	/**
	 * Fetches the homework detail off the UI thread and fills the header views from it, with
	 * h_type choosing which blocks and images appear.
	 */
	private void initHomework() {
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("homework_get_detail",
						HomeworkItem.class.getName());
				hi.setParam("homework_id", homework_id);
				// invoke blocks this worker thread. The result is only read inside runOnUiThread,
				// so views are touched on the UI thread.
				final JResult<HomeworkItem> result = hi.invoke(false);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code == 0) {
							item = result.item;

							// A "练习记录" entry hides the homework block and any other type shows it.
							// The first ten characters of create_date are displayed, so that
							// string must be at least ten long.
							if (item.h_type.compareTo("练习记录") == 0) {
								tv_date.setText(item.create_date.substring(0, 10) + " 练习记录");
								rl_homework.setVisibility(View.GONE);
							} else {
								tv_date.setText(item.create_date.substring(0, 10) + " 课程作业");
								rl_homework.setVisibility(View.VISIBLE);
							}
							tv_remark.setText(item.remark);
							tv_type.setText(item.h_type);
							// For "听奏" a fixed drawable stands in for the homework image and the
							// answer block is hidden. Other types load img_url with a query
							// carrying 400 by 400 width and height parameters.
							if (item.h_type.compareTo("听奏") == 0) {
								iv_homework.setImageResource(R.drawable.zhinengerji);

								rl_answer.setVisibility(View.GONE);

							} else {
								iv_homework.setImageUrl(item.img_url + "?imageView2/2/w/400/h/400");

								rl_answer.setVisibility(View.VISIBLE);
							}

							// For the answer thumbnail, the two sung types get a fixed drawable,
							// while "弹奏" and "练习记录" load video_url with a query for a jpg frame at
							// offset 1. Any other type leaves iv_answer unchanged.
							if (item.h_type.compareTo("试唱") == 0 || item.h_type.compareTo("视唱") == 0) {
								iv_answer.setImageResource(R.drawable.homework_done);
							} else if (item.h_type.compareTo("弹奏") == 0) {
								iv_answer.setImageUrl(item.video_url + "?vframe/jpg/offset/1/w/400/h/400");
							} else if (item.h_type.compareTo("练习记录") == 0) {
								iv_answer.setImageUrl(item.video_url + "?vframe/jpg/offset/1/w/400/h/400");
							}

						} else {
							Toast.makeText(BbsListWithheadStudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}

				});
			}
		}.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("origFileName", origFileName);
		outState.putString("cropVideoName", cropVideoName);
	}

	/**
	 * Dispatches each click registered in onCreate by view id. The three media choices first hide
	 * the chooser panel ll_dlg, which btn_c toggles.
	 */
	@Override
	public void onClick(View v) {
		String picDir;
		switch (v.getId()) {
		case R.id.btn_refresh:
			onRefresh();
			break;
		case R.id.btn_c:
			toggleDialog();
			break;
		case R.id.btn_send:
			onSend();
			break;
		case R.id.rla:
			ll_dlg.setVisibility(View.GONE);

			// The directory is created on demand. If it still does not exist, only a toast is
			// shown and the capture goes ahead.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File savedir = new File(FILE_SAVEPATH);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
				if (!savedir.exists()) {
					Toast.makeText(getApplicationContext(), "无法创建目录:" + FILE_SAVEPATH, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "无法保存照片，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
				return;
			}
			// The generated stamp names the full-size photo that the camera app writes through
			// EXTRA_OUTPUT. onActivityResult reopens that file by origFileName, which is why the
			// name is kept in onSaveInstanceState.
			String timeStamp = GenFileName.gen();

			origFileName = "osc_" + timeStamp + ".jpg";
			cropFileName = "osc_crop_" + timeStamp + ".jpg";

			protraitPath = FILE_SAVEPATH + cropFileName;
			protraitFile = new File(protraitPath);

			if (origFileName == null || origFileName.length() == 0) {
				Toast.makeText(getApplicationContext(), "timeStamp为空", Toast.LENGTH_LONG).show();
			}
			origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));

			cropUri = Uri.fromFile(protraitFile);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
			startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);

			break;
		case R.id.rlb:
			ll_dlg.setVisibility(View.GONE);

			picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File savedir = new File(picDir);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
			} else {
				Toast.makeText(this, "无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
				return;
			}

			// The recorder gets the full target path, while cropVideoName keeps just the file
			// name. onActivityResult later uploads the path returned in str_video_path under that
			// key.
			String timeStamp1 = GenFileName.gen();
			String path = picDir + timeStamp1 + ".mp4";
			cropVideoName = timeStamp1 + ".mp4";
			Intent recordIntent = new Intent(this, CapVideoActivity.class);
			recordIntent.putExtra("full_path_mp4", path);
			startActivityForResult(recordIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST);
			break;
		case R.id.rlc:
			ll_dlg.setVisibility(View.GONE);
			// Any app that can return video content may answer. Its URI is handled under
			// REQUEST_CODE_PICK_VIDEO.
			Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("video/*");
			startActivityForResult(pickIntent, REQUEST_CODE_PICK_VIDEO);
			break;
		case R.id.iv_homework:
			onHomework();
			break;
		case R.id.iv_bofang:
			onPlay();
			break;
		default:
			break;
		}
	}

	private void toggleDialog() {
		if (ll_dlg.getVisibility() == View.GONE) {
			ll_dlg.setVisibility(View.VISIBLE);
		} else {
			ll_dlg.setVisibility(View.GONE);
		}
	}

	/**
	 * For "听奏", img_url is handed to the audio screen as str_audio_url. Other types open the image
	 * viewer by homework id.
	 */
	private void onHomework() {
		if (item == null) {
			return;
		}
		if (item.h_type.compareTo("听奏") == 0) {
			Intent i = new Intent(this, PlayTingzouActivity.class);
			i.putExtra("str_audio_url", item.img_url);
			startActivity(i);
		} else {
			Intent i = new Intent(this, ViewMultiImageActivity.class);
			i.putExtra("homework_id", item.id);
			startActivity(i);
		}
	}

	/**
	 * "弹奏" and any unmatched type open video_url in an outside viewer as video/mp4. The two sung
	 * types open PlayAudioActivity with audio, image, id and title.
	 */
	private void onPlay() {
		if (item == null) {
			return;
		} else {
			if (item.h_type.compareTo("弹奏") == 0) {
				Uri uri = Uri.parse(item.video_url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "video/mp4");
				startActivity(intent);
			} else if (item.h_type.compareTo("试唱") == 0 || item.h_type.compareTo("视唱") == 0) {
				Intent i = new Intent(this, PlayAudioActivity.class);
				i.putExtra("str_audio_url", item.video_url);
				i.putExtra("str_img_url", item.img_url);
				i.putExtra("homework_id", item.id);
				i.putExtra("title", item.h_type);
				startActivity(i);
			} else {
				Uri uri = Uri.parse(item.video_url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "video/mp4");
				startActivity(intent);
			}
		}

	}

	/**
	 * Posts the typed text through student_add_bbs. An empty box only shows a toast.
	 */
	private void onSend() {
		final String text = et_content.getText().toString();
		// The text is sent as "LLTT" followed by the Base64 of its bytes: "ab" becomes "LLTTYWI="
		// plus the line break that Base64.DEFAULT adds. The encoding is done before the empty
		// check but is only used when the text is non-empty.
		final String remark = "LLTT" + new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
		if (text.length() == 0) {
			Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			cpd.show();
			new Thread() {
				public void run() {
					HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("student_add_bbs",
							BbsDetailItem.class.getName());
					hi.setParam("homework_id", homework_id);
					hi.setParam("student_id", myApp.tResult.id);
					hi.setParam("content", remark);
					final JResult<BbsDetailItem> result = hi.invoke(false);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (result.code == 0) {
								// On success the server's copy of the post is appended and the box
								// is cleared, so a failed send keeps the typed text.
								list.add(result.item);
								adapter.notifyDataSetChanged();
								et_content.setText("");
							} else {
								Toast.makeText(BbsListWithheadStudentActivity.this, result.msg, Toast.LENGTH_SHORT)
										.show();
							}
							cpd.dismiss();
						}

					});
				}
			}.start();
		}
	}

	/**
	 * Turns a returned photo or video into a local file path and starts the matching upload. Any
	 * result other than RESULT_OK, such as a cancelled camera, is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case CAPTURE_VIDEO_ACTIVITY_REQUEST: {
			String str_video_path = data.getStringExtra("str_video_path");
			upload(str_video_path);
			break;
		}

		case REQUEST_CODE_PICK_VIDEO: {
			String path = "";
			try {
				path = data.getDataString();
			} catch (Exception e) {

			}
			if (path != null && path.length() > 0 && path.startsWith("file:///")) {
				path = path.replace("file://", "");
				File f = new File(path);
				cropVideoName = f.getName();
				upload(path);
				return;

			}

			// From API 19 on, a document id such as "video:42" is split at the colon, and "42" is
			// looked up by _ID in the external video table. Any failure lands in the catch: an id
			// without a colon, a null cursor or no matching row.
			if (Build.VERSION.SDK_INT >= 19) {
				try {
					String wholeID = DocumentsContract.getDocumentId(data.getData());
					String id = wholeID.split(":")[1];
					String[] column = {
							MediaStore.Video.Media.DATA
					};
					String sel = MediaStore.Video.Media._ID + "=?";
					Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, column, sel,
							new String[] {
								id
							}, null);

					int columnIndex = cursor.getColumnIndex(column[0]);
					if (cursor.moveToFirst()) {
						path = cursor.getString(columnIndex);
						File f = new File(path);
						cropVideoName = f.getName();
					} else {
						// no row for this id: the catch below queries the URI itself
						cursor.close();
						throw new IllegalArgumentException("no video row " + id);
					}
					cursor.close();
				} catch (Exception e) {
					// The fallback queries the returned URI itself for the DATA column. If that
					// yields no path, the URI string is used, and its last segment becomes
					// cropVideoName.
					Uri selectedVideo = data.getData();
					String[] filePathColumn = {
							MediaStore.Video.Media.DATA
					};
					Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
					int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Video.Media.DATA);
					if (columnIndex >= 0 && cursor.moveToFirst()) {
						path = cursor.getString(columnIndex);
					}
					if (cursor != null) {
						cursor.close();
					}
					if (path == null || path.length() == 0) {
						path = data.getDataString();
					}
					File f = new File(path);
					cropVideoName = f.getName();
				}
			} else {
				// Before API 19 only the direct query of the URI is tried, with the same fallback
				// to the URI string.
				Uri selectedVideo = data.getData();
				String[] filePathColumn = {
						MediaStore.Video.Media.DATA
				};
				Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
				int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				if (columnIndex >= 0 && cursor.moveToFirst()) {
					path = cursor.getString(columnIndex);
				}
				if (cursor != null) {
					cursor.close();
				}
				if (path == null || path.length() == 0) {
					path = data.getDataString();
				}
				File f = new File(path);
				cropVideoName = f.getName();
			}

			upload(path);

			break;
		}
		case REQUEST_CODE_GETIMAGE_BYCAMERA: {
			// The camera wrote the photo to FILE_SAVEPATH plus origFileName. It is decoded twice:
			// the first pass reads only the bounds, the second reads pixels at a reduced sample
			// size.
			String timeStamp = GenFileName.gen();
			String cropName = timeStamp + ".jpg";
			protraitPath = FILE_SAVEPATH + cropName;
			protraitFile = new File(protraitPath);

			origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));

			cropUri = Uri.fromFile(protraitFile);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			Bitmap bitmap = null;
			BitmapFactory.decodeFile(FILE_SAVEPATH + origFileName, opts);
			// This keeps the decode near 1280 by 1280 pixels. A 4000 by 3000 photo gives
			// lowerBound ceil(sqrt(12000000 / 1638400)) = 3. That rounds up to the power of two 4,
			// so the photo decodes at 1000 by 750.
			opts.inSampleSize = computeSampleSize(opts, -1, 1280 * 1280);
			opts.inJustDecodeBounds = false;
			Bitmap bitmapOrg = BitmapFactory.decodeFile(FILE_SAVEPATH + origFileName, opts);
			// A null bitmap, for example when no capture file exists, skips the upload.
			if (bitmapOrg != null) {
				int bitmapOrgWidth = bitmapOrg.getWidth();
				int bitmapOrgHeight = bitmapOrg.getHeight();

				int max = bitmapOrgWidth > bitmapOrgHeight ? bitmapOrgWidth : bitmapOrgHeight;

				// scale so that the longer side becomes 800 px
				float scale = (float) 800 / (float) max;
				// Each float product is truncated back to int. Continuing the example, scale is
				// 0.8, so 1000 by 750 becomes 800 by 600; a 640 by 480 image is enlarged to 800 by
				// 600.
				bitmapOrgWidth *= scale;
				bitmapOrgHeight *= scale;

				bitmap = Bitmap.createScaledBitmap(bitmapOrg, bitmapOrgWidth, bitmapOrgHeight, true);

				String picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
				// The rescaled copy gets a fresh name apart from the capture, and any file already
				// at that path is deleted first.
				String timeStamp1 = GenFileName.gen();
				answer_local_path = picDir + timeStamp1 + ".jpg";
				answer_local_name = timeStamp1 + ".jpg";

				File file = new File(answer_local_path);
				if (file.exists()) {
					file.delete();
				}
				try {
					// The copy is written as JPEG at quality 100. A write error is only printed,
					// and upload_pic still runs with the path.
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				upload_pic();
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Uploads the rescaled photo under key answer_local_name, then posts it to the thread as media
	 * type "I" along with the text in the box.
	 */
	private void upload_pic() {
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token",
						StringResult.class.getName());
				final JResult<StringResult> result = hi.invoke(false);
				// The box text is captured here, before the upload, and is sent as content without
				// the encoding that onSend applies.
				final String text = et_content.getText().toString();
				if (result.code == 0) {
					File file = new File(answer_local_path);
					MyApp.um.put(file, answer_local_name, result.item.result, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							if (!info.isOK()) {
								// a missing file is reported at once, on the worker thread that called put
								failed(cpd, "上传失败");
								return;
							}
							// A new thread runs the post call, so the blocking invoke stays off
							// the thread that runs complete. View changes then go through
							// runOnUiThread.
							new Thread() {
								@Override
								public void run() {
									HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("student_add_bbs4",
											BbsDetailItem.class.getName());
									hi.setParam("student_id", myApp.tResult.id);
									hi.setParam("homework_id", homework_id);
									
									if (text.length() > 0) {
										hi.setParam("content", text);
									} else {
										hi.setParam("content", "");
									}
									// media_url is a fixed host prefix followed by the upload key,
									// so this name must equal the key given to put.
									hi.setParam("media_url", "http://media-cdn.example/"
											+ answer_local_name);
									hi.setParam("media_type", "I");
									final JResult<BbsDetailItem> result = hi.invoke(false);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (result.code == 0) {
												list.add(result.item);
												adapter.notifyDataSetChanged();
												et_content.setText("");
											} else {
												Toast.makeText(BbsListWithheadStudentActivity.this, result.msg,
														Toast.LENGTH_SHORT).show();
											}
											cpd.dismiss();
										}

									});

								};
							}.start();
						}
					}, new UploadOptions(null, null, false, new UpProgressHandler() {
						// percent is a fraction, and the cast truncates, so 0.456 shows as 45%.
						// The message is updated only while cpd is showing.
						public void progress(String key, double percent) {
							if (cpd.isShowing()) {
								cpd.setMessage("进度:" + (int) (percent * 100) + "%");
							}
						}
					}, null));
				} else {
					failed(cpd, result.msg);
				}
			}
		}.start();
	}

	/**
	 * Rounds the initial size up to a power of two when it is at most 8, and up to a multiple of 8
	 * above that. For example, 3 becomes 4, 8 stays 8 and 10 becomes 16.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * lowerBound is the smallest factor that keeps w*h divided by its square within
	 * maxNumOfPixels. upperBound is the largest factor that keeps both sides at least
	 * minSideLength; -1 disables either limit and makes upperBound 128. With no overlap lowerBound
	 * wins, and with only a pixel limit, as in the call above, lowerBound is returned.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
				Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * Follows the same token, put and post sequence as upload_pic, but for the file at
	 * str_video_path under key cropVideoName. The post is sent with empty content and media type
	 * "V".
	 */
	private void upload(final String str_video_path) {
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token",
						StringResult.class.getName());
				final JResult<StringResult> result = hi.invoke(false);

				if (result.code == 0) {
					File file = new File(str_video_path);
					MyApp.um.put(file, cropVideoName, result.item.result, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							if (!info.isOK()) {
								// a missing file is reported at once, on the worker thread that called put
								failed(cpd, "上传失败");
								return;
							}
							new Thread() {
								@Override
								public void run() {
									HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("student_add_bbs4",
											BbsDetailItem.class.getName());
									hi.setParam("student_id", myApp.tResult.id);
									hi.setParam("homework_id", homework_id);
									hi.setParam("content", "");
									// cropVideoName is read again when the post is built, so the
									// field's value at that moment is what gets posted.
									hi.setParam("media_url", "http://media-cdn.example/"
											+ cropVideoName);
									hi.setParam("media_type", "V");
									final JResult<BbsDetailItem> result = hi.invoke(false);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (result.code == 0) {
												list.add(result.item);
												adapter.notifyDataSetChanged();
												// The box is cleared even though its text was not
												// sent with the video.
												et_content.setText("");
											} else {
												Toast.makeText(BbsListWithheadStudentActivity.this, result.msg,
														Toast.LENGTH_SHORT).show();
											}
											cpd.dismiss();
										}

									});

								};
							}.start();
						}
					}, null);
				} else {
					failed(cpd, result.msg);
				}

			};
		}.start();
	}

	private void onRefresh() {
		initList();
	}

	/**
	 * Empties list and binds a fresh adapter before fetching, so the list view is blank until
	 * homework_get_bbs4 returns. invoke(true) fills items, which are appended in the order
	 * returned, while the single-post calls pass false and read item.
	 */
	private void initList() {
		list.clear();
		adapter = new BbsDetailAdapter(this, list, false);
		lv.setAdapter(adapter);
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("homework_get_bbs4",
						BbsDetailItem.class.getName());
				hi.setParam("homework_id", homework_id);
				final JResult<BbsDetailItem> result = hi.invoke(true);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code == 0) {
							list.addAll(result.items);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(BbsListWithheadStudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}

				});
			}
		}.start();
	}
}
