/*
 * Shows a homework's discussion thread to a teacher and lets the teacher post text, a photo, a
 * recorded or picked video, or a video chosen in SelectBbsvideoActivity. initList fetches the
 * posts with homework_get_bbs4 into list, which BbsDetailAdapter displays, and each successful
 * post appends the item the server returns to that same list. Media posts start in onClick, which
 * launches another activity, and continue in onActivityResult, which puts a local file and its
 * storage name into fields before calling upload or upload_pic. Those methods fetch an upload
 * token, send the file under that name, then register the post with teacher_add_bbs4. Network
 * calls run on plain threads, and UI updates are posted back through runOnUiThread.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.BbsDetailItem;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * API-level lint is suppressed here; onActivityResult calls DocumentsContract only after checking
 * that SDK_INT is at least 19.
 */
@SuppressLint("NewApi")
public class BbsListTeacherActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * onActivityResult routes results on these codes alone, so they must stay distinct from each
	 * other and from REQUEST_CODE_GETIMAGE_BYCAMERA further down.
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST = 1;
	private static final int REQUEST_CODE_PICK_VIDEO = 2;
	private static final int REQUEST_CODE_PICK_BBSVIDEO = 3;
	private ImageButton btn_refresh;
	private ListView lv;
	/**
	 * Backs the adapter and is changed only on the UI thread; initList clears it in place, so
	 * every append must be followed by notifyDataSetChanged.
	 */
	private List<BbsDetailItem> list = new ArrayList<BbsDetailItem>();
	private BbsDetailAdapter adapter;
	/**
	 * Read from the launching intent's extra and passed to every server call and to
	 * SelectBbsvideoActivity.
	 */
	public String homework_id;
	/**
	 * Shared progress dialog: each network path shows it and dismisses it on the UI thread when
	 * the server answers, and during uploads the progress handler rewrites its message.
	 */
	private CustomProgressDialog cpd;
	private MyApp myApp;
	/**
	 * Panel holding the four media choices rla to rld; btn_c toggles it, and each choice hides it
	 * before launching its activity.
	 */
	private LinearLayout ll_dlg;
	private RelativeLayout rla;
	private RelativeLayout rlb;
	private RelativeLayout rlc;
	private RelativeLayout rld;
	private ImageButton btn_c;
	private EditText et_b;
	private Button btn_send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen recreated while the camera or the recorder is open gets back the names they write to.
		if (savedInstanceState != null) {
			origFileName = savedInstanceState.getString("origFileName");
			cropVideoName = savedInstanceState.getString("cropVideoName");
		}
		setContentView(R.layout.activity_bbslist_teacher);
		myApp = (MyApp) getApplication();
		// The dialog must exist before initList runs, because initList shows it at once.
		cpd = CustomProgressDialog.createDialog(this);
		homework_id = getIntent().getStringExtra("homework_id");
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		lv = (ListView) findViewById(R.id.lv_bbs);
		btn_refresh.setOnClickListener(this);
		ll_dlg = (LinearLayout) findViewById(R.id.ll_dlg);
		rla = (RelativeLayout) findViewById(R.id.rla);
		rlb = (RelativeLayout) findViewById(R.id.rlb);
		rlc = (RelativeLayout) findViewById(R.id.rlc);
		rld = (RelativeLayout) findViewById(R.id.rld);
		rla.setOnClickListener(this);
		rlb.setOnClickListener(this);
		rlc.setOnClickListener(this);
		rld.setOnClickListener(this);
		btn_c = (ImageButton) findViewById(R.id.btn_c);
		et_b = (EditText) findViewById(R.id.et_b);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_c.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		// initList runs last because it uses lv and cpd, which are set above.
		initList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both names are needed after another activity returns: the camera result decodes
		// origFileName, and upload uses cropVideoName as the key.
		outState.putString("origFileName", origFileName);
		outState.putString("cropVideoName", cropVideoName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			onRefresh();
			break;
		case R.id.btn_c:
			toggleDlgVisibility();
			break;
		case R.id.btn_send:
			onSend();
			break;
		case R.id.rla:
			ll_dlg.setVisibility(View.GONE);
			// The photo is written to external storage, so the camera is offered only while that
			// storage is mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File savedir = new File(FILE_SAVEPATH);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}

				// If the directory still does not exist, a toast reports it, but the capture is
				// launched anyway.
				if (!savedir.exists()) {
					Toast.makeText(getApplicationContext(), "无法创建目录:" + FILE_SAVEPATH, Toast.LENGTH_LONG)
							.show();
				}
				// One timestamp names both files, for example osc_T.jpg and osc_crop_T.jpg for the
				// same T.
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

				// The camera app writes the full-size photo to origUri, and onActivityResult reads
				// it back from FILE_SAVEPATH plus origFileName.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
				startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
			} else {
				Toast.makeText(getApplicationContext(), "无法保存照片，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rlb: {
			ll_dlg.setVisibility(View.GONE);
			String picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File savedir = new File(picDir);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
				String timeStamp = GenFileName.gen();
				// The path and cropVideoName share one timestamp, so the upload key equals the
				// recorded file's name, for example T.mp4.
				String path = picDir + timeStamp + ".mp4";
				cropVideoName = timeStamp + ".mp4";
				Intent intent = new Intent(this, CapVideoActivity.class);
				intent.putExtra("full_path_mp4", path);
				// The result arrives with a "str_video_path" extra. cropVideoName is set here
				// because upload() uses it as the storage key.
				startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST);
			} else {
				Toast.makeText(this, "无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.rlc: {
			ll_dlg.setVisibility(View.GONE);

			// Any app offering video content can answer with a URI, which onActivityResult turns
			// into a file path.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*");
			startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
			break;
		}
		case R.id.rld:
			ll_dlg.setVisibility(View.GONE);
			// SelectBbsvideoActivity returns a video_url that is posted as it is, with no upload.
			Intent i = new Intent(BbsListTeacherActivity.this, SelectBbsvideoActivity.class);
			i.putExtra("homework_id", homework_id);
			startActivityForResult(i, REQUEST_CODE_PICK_BBSVIDEO);
			break;
		}
	}

	private void toggleDlgVisibility() {
		if (ll_dlg.getVisibility() == View.GONE) {
			ll_dlg.setVisibility(View.VISIBLE);
		} else {
			ll_dlg.setVisibility(View.GONE);
		}
	}

	private void onSend() {
		// Posts a text-only entry; the input is cleared only on success, so a failed send keeps
		// the typed text.
		final String text = et_b.getText().toString();
		// the text is sent Base64-encoded behind an "LLTT" marker
		final String remark = "LLTT" + new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
		// Empty input is rejected before the dialog or a thread starts; text made only of spaces
		// passes.
		if (text.length() == 0) {
			Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			cpd.show();
			new Thread() {
				@Override
				public void run() {
					final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("teacher_add_bbs", BbsDetailItem.class
							.getName());
					hi.setParam("homework_id", homework_id);
					hi.setParam("teacher_id", myApp.tResult.id);
					hi.setParam("content", remark);
					// With false the single created post arrives in result.item, whereas initList
					// passes true and reads result.items.
					final JResult<BbsDetailItem> result = hi.invoke(false);
					// List and view changes must run on the UI thread, so the result is handled
					// there, and cpd is dismissed on either outcome.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result.code == 0) {
								list.add(result.item);
								adapter.notifyDataSetChanged();
								et_b.setText("");
							} else {
								Toast.makeText(BbsListTeacherActivity.this, result.msg, Toast.LENGTH_SHORT).show();
							}
							cpd.dismiss();
						}
					});
				}
			}.start();
		}

	}

	/**
	 * Offers record, pick or choose-existing in an AlertDialog whose buttons launch the same
	 * activities, with the same request codes, as rlb, rlc and rld in onClick.
	 */
	private void showMediaChoiceDialog() {
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		Window win = dlg_pl.getWindow();
		// Clearing FLAG_ALT_FOCUSABLE_IM lets views in the custom layout bring up the soft
		// keyboard.
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_bbsc);
		Button btn_top = (Button) win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);
		Button btn_three = (Button) win.findViewById(R.id.btn_three);

		btn_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();

				String picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File savedir = new File(picDir);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}
					String timeStamp = GenFileName.gen();
					String path = picDir + timeStamp + ".mp4";
					cropVideoName = timeStamp + ".mp4";
					Intent intent = new Intent(BbsListTeacherActivity.this, CapVideoActivity.class);
					intent.putExtra("full_path_mp4", path);
					startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST);
				} else {
					Toast.makeText(BbsListTeacherActivity.this, "无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
			}
		});
		btn_three.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();

				Intent i = new Intent(BbsListTeacherActivity.this, SelectBbsvideoActivity.class);
				i.putExtra("homework_id", homework_id);
				startActivityForResult(i, REQUEST_CODE_PICK_BBSVIDEO);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, leaving any names set before the launch unused.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PICK_BBSVIDEO:
				// The chosen video is already hosted, so its URL goes straight to teacher_add_bbs4
				// with media_type V, without an upload.
				final String video_url = data.getStringExtra("video_url");
				data.getStringExtra("video_name");
				// The typed text is read on the UI thread and sent as the caption without the
				// Base64 marker that onSend adds.
				final String text = et_b.getText().toString();
				new Thread() {
					@Override
					public void run() {
						final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("teacher_add_bbs4",
								BbsDetailItem.class.getName());
						hi.setParam("teacher_id", myApp.tResult.id);
						hi.setParam("homework_id", homework_id);
						// Empty text is sent as an empty content parameter rather than left out.
						if (text.length() > 0) {
							hi.setParam("content", text);
						} else {
							hi.setParam("content", "");
						}
						hi.setParam("media_url", video_url);
						hi.setParam("media_type", "V");
						final JResult<BbsDetailItem> result = hi.invoke(false);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result.code == 0) {
									list.add(result.item);
									adapter.notifyDataSetChanged();
									et_b.setText("");
								} else {
									Toast.makeText(BbsListTeacherActivity.this, result.msg, Toast.LENGTH_SHORT).show();
								}
								cpd.dismiss();
							}
						});

					}
				}.start();
				break;
			case REQUEST_CODE_PICK_VIDEO:
				String path = "";
				try {
					path = data.getDataString();
				} catch (Exception e) {
				}

				if (path != null && path.length() > 0 && path.startsWith("file:///")) {
					path = path.replace("file://", "");
					cropVideoName = new File(path).getName();
					upload(path);
					break;
				}

				// From API 19 a picker may return a document URI, whose id has to be mapped to a
				// row of the external video table.
				if (Build.VERSION.SDK_INT >= 19) {
					try {
						// Document URIs have ids of the form "type:id", and the part after the
						// colon is the row _ID in the video table. Any exception here, such as a
						// non-document URI, an id without a colon or an id with no row, falls
						// through to the direct DATA query in the catch.
						String wholeID = DocumentsContract.getDocumentId(data.getData());

						String id = wholeID.split(":")[1];

						String[] column = { MediaStore.Video.Media.DATA };
						String sel = BaseColumns._ID + " = ?";
						Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, column,
								sel, new String[] { id }, null);

						int columnIndex = cursor.getColumnIndex(column[0]);

						if (cursor.moveToFirst()) {
							path = cursor.getString(columnIndex);
							cropVideoName = new File(path).getName();
						} else {
							cursor.close();
							throw new IllegalArgumentException("no video row " + id);
						}
						cursor.close();
					} catch (Exception e) {
						// Both DATA constants name the same _data column, so this fallback asks
						// the returned URI itself for a file path; if none comes back, the raw URI
						// string is used as the path and its last segment as the key.
						Uri uri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cs = getContentResolver().query(uri, proj, null, null, null);
						int column_index = cs == null ? -1 : cs.getColumnIndex(MediaStore.Images.Media.DATA);
						if (column_index >= 0 && cs.moveToFirst()) {
							path = cs.getString(column_index);
						}
						if (cs != null) {
							cs.close();
						}
						if (path == null || path.length() == 0) {
							path = data.getDataString();
						}
						cropVideoName = new File(path).getName();
					}
				} else {
					// Below API 19 the direct query on the returned URI is the only route.
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cs = getContentResolver().query(uri, proj, null, null, null);
					int column_index = cs == null ? -1 : cs.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column_index >= 0 && cs.moveToFirst()) {
						path = cs.getString(column_index);
					}
					if (cs != null) {
						cs.close();
					}
					if (path == null || path.length() == 0) {
						path = data.getDataString();
					}
					cropVideoName = new File(path).getName();
				}
				upload(path);
				break;
			case CAPTURE_VIDEO_ACTIVITY_REQUEST:
				// CapVideoActivity reports the recorded file path; cropVideoName was already set
				// when recording started.
				String str_video_path = data.getStringExtra("str_video_path");
				upload(str_video_path);
				break;

			case REQUEST_CODE_GETIMAGE_BYCAMERA: {

				String cropTimeStamp = GenFileName.gen();
				String cropName = cropTimeStamp + ".jpg";
				protraitPath = FILE_SAVEPATH + cropName;
				protraitFile = new File(protraitPath);

				// origFileName comes from the rla click or from the state restored in onCreate if
				// this screen was recreated while the camera ran.
				origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));
				cropUri = Uri.fromFile(protraitFile);

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first decode reads only the size and the second decodes with subsampling;
				// for example, a 4000x3000 photo gets sample size 4 and decodes to 1000x750.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(FILE_SAVEPATH + origFileName, opts);
				opts.inSampleSize = computeSampleSize(opts, -1, 1600 * 1024);
				opts.inJustDecodeBounds = false;
				Bitmap bitmapOrg = BitmapFactory.decodeFile(FILE_SAVEPATH + origFileName, opts);
				if (bitmapOrg != null) {
					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();
					// The longer side is scaled to 800 pixels, so 1000x750 times 0.8 gives
					// 800x600; images with a longer side under 800 are enlarged.
					int max = width > height ? width : height;
					float scale = 800f / max;

					width = (int) (width * scale);
					height = (int) (height * scale);

					Bitmap bitmapNew = Bitmap.createScaledBitmap(bitmapOrg, width, height, true);

					String picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";

					String timeStamp = GenFileName.gen();
					// These are fields because upload_pic reads them from its worker threads.
					answer_local_path = picDir + timeStamp + ".jpg";
					answer_local_name = timeStamp + ".jpg";
					File picFile = new File(answer_local_path);
					if (picFile.exists()) {
						picFile.delete();
					}
					FileOutputStream out;
					try {
						out = new FileOutputStream(picFile);

						// Quality 100 keeps the JPEG at full quality; an I/O error is only logged,
						// and upload_pic still runs.
						bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					upload_pic();
				}
			}
				break;
			}
		}
	}

	/**
	 * Uploads the resized photo under answer_local_name with a token from qiniu_get_token, then
	 * registers it with teacher_add_bbs4 as media_type I, using a URL built from the same name.
	 */
	private void upload_pic() {
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				final HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class
						.getName());
				final JResult<StringResult> result = hi.invoke(false);

				// The caption is read when the token arrives, not when the photo was taken.
				final String text = et_b.getText().toString();

				if (result.code == 0) {

					File file = new File(answer_local_path);
					// put is given the file, its key and the token, and the completion handler
					// below decides what happens next.
					MyApp.um.put(file, answer_local_name, result.item.result, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							if (!info.isOK()) {
								// a missing file is reported at once, on the worker thread that called put
								failed(cpd, "上传失败");
								return;
							}

							// Registering the post is a blocking HttpInvoke call, so it runs on
							// its own thread rather than inside the completion callback.
							new Thread() {
								@Override
								public void run() {
									final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(
											"teacher_add_bbs4", BbsDetailItem.class.getName());
									hi.setParam("teacher_id", myApp.tResult.id);
									hi.setParam("homework_id", homework_id);
									if (text.length() > 0) {
										hi.setParam("content", text);
									} else {
										hi.setParam("content", "");
									}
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
												et_b.setText("");
											} else {
												Toast.makeText(BbsListTeacherActivity.this, result.msg,
														Toast.LENGTH_SHORT).show();
											}
											cpd.dismiss();
										}
									});

								}
							}.start();

						}
					}, new UploadOptions(null, null, false, new UpProgressHandler() {
						@Override
						public void progress(String key, double percent) {
							// Progress is shown only while the dialog is up; percent is a
							// fraction, so 0.375 shows as 37% because the cast truncates.
							if (cpd.isShowing()) {
								cpd.setMessage("进度:" + (int) (100 * percent) + "%");
							}
						}
					}, null));
				} else {
					// A failed token request ends here, with the dialog and the server's message
					// handed to failed.
					failed(cpd, result.msg);
				}
			}
		}.start();
	}

	/**
	 * Follows the same sequence as upload_pic but for a video: the key and the media URL both come
	 * from cropVideoName, which every caller in this class sets first, and the post is typed V.
	 */
	private void upload(final String str_video_path) {
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				final HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class
						.getName());
				final JResult<StringResult> result = hi.invoke(false);

				final String text = et_b.getText().toString();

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
									final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(
											"teacher_add_bbs4", BbsDetailItem.class.getName());
									hi.setParam("teacher_id", myApp.tResult.id);
									hi.setParam("homework_id", homework_id);
									if (text.length() > 0) {
										hi.setParam("content", text);
									} else {
										hi.setParam("content", "");
									}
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
												et_b.setText("");
											} else {
												Toast.makeText(BbsListTeacherActivity.this, result.msg,
														Toast.LENGTH_SHORT).show();
											}
											cpd.dismiss();
										}
									});

								}
							}.start();

						}
					}, new UploadOptions(null, null, false, new UpProgressHandler() {
						@Override
						public void progress(String key, double percent) {
							if (cpd.isShowing()) {
								cpd.setMessage("进度:" + (int) (100 * percent) + "%");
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
	 * Rounds the initial size up to a power of two when it is 8 or less, and to a multiple of 8
	 * above that; for example, 3 gives 4, 8 stays 8 and 10 gives 16.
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

	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels: for
		// 4000x3000 and 1,638,400 it is ceil(sqrt(7.32)) = 3, and -1 means no pixel limit.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// upperBound is the largest factor that keeps both sides at least minSideLength; -1 means
		// no side limit and uses a cap of 128.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
				Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// With only a pixel limit, as in the camera path, lowerBound is returned.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 4;
	private File protraitFile;
	/**
	 * Ends with a slash, so file names are appended to it directly.
	 */
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/letongmvp/";
	private String protraitPath = "";
	private Uri origUri;
	private Uri cropUri;
	private String origFileName;
	private String cropFileName;
	private String answer_local_path = "";
	private String answer_local_name = "";
	/**
	 * Key and file name for video uploads; it is set before each upload and saved across
	 * recreation.
	 */
	private String cropVideoName;

	private void onRefresh() {
		initList();
	}

	/**
	 * Because the list is cleared and the adapter replaced before the fetch, a refresh shows an
	 * empty list until the server answers, and the list stays empty if the fetch fails.
	 */
	private void initList() {
		list.clear();
		adapter = new BbsDetailAdapter(this, list, true);
		lv.setAdapter(adapter);
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>("homework_get_bbs4",
						BbsDetailItem.class.getName());
				hi.setParam("homework_id", homework_id);
				// With true the whole thread arrives in result.items, which is appended on the UI
				// thread in the order the server returns.
				final JResult<BbsDetailItem> result = hi.invoke(true);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.code == 0) {
							list.addAll(result.items);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(BbsListTeacherActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		}.start();
	}
}
