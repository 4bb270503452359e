/*
 * Builds an ear-training homework: the user records an audio clip, plays it back, attaches up to
 * nine photos from the camera or gallery, picks students, picks a type from a radio group and
 * enters a remark. Photos are rescaled so the longer side is 800 pixels, saved as JPEGs and shown
 * in ten image slots. imgCount and three parallel arrays track those slots. On confirm, a worker
 * thread gets an upload token and uploads the audio and each photo. When every upload callback has
 * succeeded, addHomework posts all fields and closes the screen with RESULT_OK. The flags bRecord
 * and bPlay keep recording and playback apart, and block upload and key presses while either runs.
 */
package com.eltenix.letongmvp;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.StringResult;
import com.eltenix.letongmvp.obj.StudentItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NewLianerActivity extends BaseActivity implements OnClickListener {
	/**
	 * str_audio_path comes from the launching intent and is the recorder's output, the playback
	 * source and the audio upload source; audio_url is the public URL built from its file name.
	 */
	private String str_audio_path,audio_url;
	private Button btn_ok;
	private ImageButton btn_finish, btn_record, btn_play;
	private TextView tv_msg;
	/**
	 * h_type is sent as the homework type; the radio group replaces it with the fixed prefix plus
	 * the checked button's text.
	 */
	private String h_type = "练耳.模唱";
	private boolean bRecord = false;
	private boolean bPlay = false;
	private MediaPlayer mPlayer = null;
	private MediaRecorder mRecorder = null;
	private EditText et_remark;
	private String homework_urls;
	/**
	 * max is the recording limit in timer ticks, one per second, and cur counts the ticks of the
	 * current recording.
	 */
	private int max = 90, cur = 0;
	private ProgressBar pb;
	private Timer timer = null;
	private MyTimerTask timerTask = null;
	private boolean hasStartedRecording = false;
	private RelativeLayout rl_stu;
	/**
	 * list holds only the students checked in the selection screen; it is rebuilt on each
	 * selection result and must be non-empty to submit.
	 */
	private List<StudentItem> list = new ArrayList<StudentItem>();
	private RadioGroup rg;
	private String remark;
	private MyApp myApp;
	private CustomProgressDialog cpd;
	/**
	 * ucount counts successful upload callbacks; the homework is submitted when it reaches
	 * imgCount+1.
	 */
	private int ucount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_lianer);
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		str_audio_path = getIntent().getStringExtra("str_audio_path");
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		btn_record = (ImageButton) findViewById(R.id.btn_record);
		btn_play = (ImageButton) findViewById(R.id.btn_play);
		rl_stu = (RelativeLayout) findViewById(R.id.rl_stu);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		et_remark = (EditText) findViewById(R.id.et_remark);
		pb = (ProgressBar) findViewById(R.id.pb);
		timer = new Timer();
		btn_ok.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		btn_record.setOnClickListener(this);
		btn_play.setOnClickListener(this);
		rl_stu.setOnClickListener(this);

		ivary[0] = (ImageView) findViewById(R.id.iv1);
		ivary[1] = (ImageView) findViewById(R.id.iv2);
		ivary[2] = (ImageView) findViewById(R.id.iv3);
		ivary[3] = (ImageView) findViewById(R.id.iv4);
		ivary[4] = (ImageView) findViewById(R.id.iv5);
		ivary[5] = (ImageView) findViewById(R.id.iv6);
		ivary[6] = (ImageView) findViewById(R.id.iv7);
		ivary[7] = (ImageView) findViewById(R.id.iv8);
		ivary[8] = (ImageView) findViewById(R.id.iv9);
		ivary[9] = (ImageView) findViewById(R.id.iv10);

		// Tapping the slot at index imgCount, the add slot, opens the picker. Tapping a filled
		// slot below imgCount opens the viewer with its index and path. Slots above imgCount do
		// nothing.
		for (int i = 0; i < 10; i++) {
			final int j = i;
			ivary[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (imgCount == j) {
						if (imgCount <= 8)
							selectImage();
						if (imgCount == 9) // 已有9张时，第10个位置不再显示添加按钮
							ivary[9].setBackgroundColor(0xFFFFFF);

					} else if (imgCount > j) {
						Intent ii = new Intent(NewLianerActivity.this,
								ViewImageLocalActivity.class);
						ii.putExtra("index", j);
						ii.putExtra("file", bmpfile[j]);
						startActivityForResult(ii, REQUEST_CODE_VIEW_IMAGE);
					}

				}
			});
		}
		rg = (RadioGroup) findViewById(R.id.rg);
		// The type string is rebuilt from the checked button's label on every change, so h_type
		// follows the visible selection.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) findViewById(checkedId);
				h_type = "练耳." + rb.getText();
			}
		});
	}

	/**
	 * Shows a two-button menu dialog: the top button starts the camera, which writes the full
	 * image to a generated file under FILE_SAVEPATH, and the bottom one opens the gallery picker;
	 * both answer through onActivityResult.
	 */
	protected void selectImage() {
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		Window win = dlg_pl.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_nh);
		final Button btn_top = (Button) win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);
		btn_top.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File savedir = new File(FILE_SAVEPATH);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}

					if (!savedir.exists()) {
						Toast.makeText(getApplicationContext(),
								"无法创建目录:" + FILE_SAVEPATH, Toast.LENGTH_LONG)
								.show();
					}

					// The generated name stays in origFileName because the camera branch of
					// onActivityResult reads the photo back from FILE_SAVEPATH plus this name; a
					// second call before the result replaces it.
					String timeStamp = GenFileName.gen();
					origFileName = "osc_" + timeStamp + ".jpg";
					cropFileName = "osc_crop_" + timeStamp + ".jpg";
					protraitPath = FILE_SAVEPATH + cropFileName;
					protraitFile = new File(protraitPath);
					if (origFileName == null || origFileName.length() == 0) {
						Toast.makeText(getApplicationContext(),
								"timeStamp" + "为空", Toast.LENGTH_LONG).show();
					}
					origUri = Uri.fromFile(new File(FILE_SAVEPATH
							+ origFileName));
					cropUri = Uri.fromFile(protraitFile);

					// 点击照相时讲图片保存
					Intent intent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT makes the camera write the full-size image to origUri instead
					// of returning only a small thumbnail in the intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
					startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
				} else {
					Toast.makeText(getApplicationContext(), "无法保存照片，请检查SD卡是否挂载",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		btn_bottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg_pl.dismiss();
				// ACTION_PICK with an image type returns a content URI, which onActivityResult
				// resolves to a file path through the MediaStore DATA column.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
		});
		
	
	}

	/**
	 * Removes the photo at index by shifting later entries of bmpfile and filenames down one
	 * place, then redraws every slot. For example, with four photos and index 1, entries 2 and 3
	 * move to 1 and 2, imgCount becomes 3 and the add icon moves to slot 3.
	 */
	private void delImage(int index, String file) {
		if (index < imgCount - 1) {
			for (int i = index; i < imgCount - 1; i++) {
				bmpfile[i] = bmpfile[i + 1];
				filenames[i] = filenames[i + 1];
			}
		}
		imgCount--;
		refreshImage();
	}

	/**
	 * Clears all ten slots, reloads thumbnails from the stored paths for the first imgCount slots,
	 * then puts the add icon on slot imgCount, which needs imgCount at most 9 since ivary has ten
	 * entries.
	 */
	private void refreshImage() {
		int i = 0;
		for (i = 0; i < 10; i++) {
			ivary[i].setImageBitmap(null);
			ivary[i].setBackgroundColor(0xFFFFFF);
		}
		for (i = 0; i < imgCount; i++) {
			bmpary[i] = loadImgThumbnail(bmpfile[i]);
			if (bmpary[i] != null)
				ivary[i].setImageBitmap(bmpary[i]);
		}
		ivary[imgCount].setBackgroundResource(R.drawable.imgadd3);
	}

	/**
	 * Appends a photo at position imgCount and advances the count. The add icon moves on only
	 * while seven or fewer photos existed before, so after the ninth no add slot remains. For
	 * example, with imgCount 3, slot 4 gets the icon and the photo fills slot 3.
	 */
	private void showNewPhoto(String path_p, String filename) {
		// 参数是文件绝对路径，不是index+1
		if (imgCount <= 7) {
			ivary[imgCount + 1].setBackgroundResource(R.drawable.imgadd3);
		}
		imgCount++;
		bmpary[imgCount - 1] = loadImgThumbnail(path_p);
		bmpfile[imgCount - 1] = path_p;
		filenames[imgCount - 1] = filename;
		if (bmpary[imgCount - 1] != null)
			ivary[imgCount - 1].setImageBitmap(bmpary[imgCount - 1]);
	}

	private Bitmap loadImgThumbnail(String filePath) {
		return getBitmapByPath(filePath);
	}

	// 读取本地图片，读取失败时返回null
	private Bitmap getBitmapByPath(String filePath) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);
			// Decodes at full size; the paths passed here are the 800-pixel copies saved in
			// onActivityResult.
			bitmap = BitmapFactory.decodeStream(fis, null, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {

			}
		}
		return bitmap;
	}

	/**
	 * Rounds the initial sample size up to a power of two when it is at most 8, otherwise up to a
	 * multiple of 8; for example 3 becomes 4 and 10 becomes 16.
	 */
	private int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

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
	 * lowerBound is the smallest subsample that keeps the pixel count within maxNumOfPixels.
	 * upperBound is the largest that keeps both sides at least minSideLength. -1 disables either
	 * limit. For a 4000x3000 image with minSideLength -1 and 1638400 pixels, lowerBound is
	 * ceil(sqrt(12000000/1638400)) = ceil(2.71) = 3, which is returned.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		// outWidth and outHeight are only filled by a bounds-only decode, which both callers run
		// first.
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math
				.min(Math.floor(w / minSideLength),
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			finish();
			break;
		case R.id.btn_ok:
			onOK();
			break;
		case R.id.btn_record:
			onRecord();
			break;
		case R.id.btn_play:
			onPlay();
			break;
		case R.id.rl_stu:
			Intent i = new Intent(this, SelectStudentActivity.class);
			startActivityForResult(i, REQUEST_CODE_SELECT_STUDENT);
			break;
		}
	}

	/**
	 * Checks in order that no recording or playback runs, that a student is chosen and that a
	 * remark is entered, stopping at the first failure with a toast; the remark is kept in the
	 * field for addHomework.
	 */
	private void onOK() {
		if (bRecord) {
			Toast.makeText(this, "正在录音，请结束录音后上传。", Toast.LENGTH_SHORT).show();
			return;
		}
		if (bPlay) {
			Toast.makeText(this, "正在回放，请结束回放后上传。", Toast.LENGTH_SHORT).show();
			return;
		}
		if (list.size() == 0) {
			Toast.makeText(this, "请选择一位或多位学员", Toast.LENGTH_SHORT).show();
			return;
		}
		remark = et_remark.getText().toString();
		if (remark.length() == 0) {
			Toast.makeText(this, "请输入作业要求", Toast.LENGTH_SHORT).show();
			return;
		}
		uploadAudioAndPhoto();
	}

	/**
	 * Gets an upload token, then uploads the audio and each photo. The callback that brings ucount
	 * up to imgCount+1 (the audio and every photo uploaded) submits the homework; a failed upload
	 * is not counted. homework_urls is fully built in this loop before any callback trims its
	 * trailing comma.
	 */
	private void uploadAudioAndPhoto() {
		// Both counters are reset so a retry starts from an empty URL list and zero completed
		// uploads.
		homework_urls = "";
		ucount = 0;
		cpd.show();
		Thread t = new Thread(){
			public void run() {
				// hi.invoke returns its result directly, so the token request runs here on the
				// worker thread rather than the UI thread.
				final HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class.getName());
				JResult<StringResult> result = hi.invoke(false);
				if (result.code == 0) {
					File file = new File(str_audio_path);
					// The URL is the media host plus the file name, which is also the upload key,
					// so the stored URL names the uploaded object.
					audio_url = "http://media.example/" + file.getName();
					MyApp.um.put(file, file.getName(),result.item.result,new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							if(!info.isOK()){
								// A missing file is reported at once on the calling worker thread.
								failed(cpd, "上传失败");
								return;
							}
							ucount++;
							// With no photos the URL string is still empty, so the trim is
							// skipped; with photos, whichever callback arrives last removes the
							// trailing comma.
							if(ucount==imgCount+1){
								if(imgCount>0)
									homework_urls = homework_urls.substring(0,homework_urls.length()-1);
								addHomework();
							}
						}
					}, null);
					
					
					for (int i = 0; i < imgCount; i++) {
						File file2 = new File(bmpfile[i]);
						// Each photo appends its host URL and a comma, so two photos give two
						// comma-separated URLs with one trailing comma before the trim.
						homework_urls = homework_urls+"http://media.example/" + filenames[i]+",";
						MyApp.um.put(file2, filenames[i],result.item.result,new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info,
									JSONObject response) {
								if(!info.isOK()){
									// A missing file is reported at once on the calling worker thread.
									failed(cpd, "上传失败");
									return;
								}
								ucount++;
								// Reaching imgCount+1 here means a photo upload finished last;
								// imgCount is at least 1 inside this loop, so a comma is there to
								// trim.
								if(ucount==imgCount+1){
									homework_urls = homework_urls.substring(0,homework_urls.length()-1);
									addHomework();
								}
							}
						}, null); 
						
					}
				} else {
					failed(cpd, result.msg);
				}
			}
		};
		t.start();
	}

	/**
	 * Sends the homework on a new thread, then returns to the UI thread for the outcome: success
	 * gives RESULT_OK to the caller and closes the screen, failure shows the server message, and
	 * the progress dialog is dismissed either way.
	 */
	private void addHomework() {
		Thread t = new Thread(){
			public void run() {
				String student_ids = "";
				// Ids of checked students are comma-joined, e.g. ids 5 and 9 give "5,9"; the
				// length check avoids trimming an empty string.
				for(StudentItem si:list){
					if(si.bCheck){
						student_ids = student_ids+si.id+",";
					}
				}
				if(student_ids.length()>0)
					student_ids = student_ids.substring(0, student_ids.length()-1);
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
						"teacher_add_homework4", StringResult.class.getName());
				hi.setParam("teacher_id", myApp.tResult.id);
				hi.setParam("homework_urls", homework_urls);
				hi.setParam("student_ids", student_ids);
				hi.setParam("h_type", h_type);
				hi.setParam("remark", remark);
				hi.setParam("media_url", audio_url);
				final JResult<StringResult> result = hi.invoke(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(result.code==0){
							setResult(RESULT_OK);
							finish();
						}else{
							Toast.makeText(NewLianerActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
				
			}
		};
		t.start();
	}

	/**
	 * Results other than RESULT_OK, such as a cancelled camera or picker, are ignored and leave
	 * the slots unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CODE_VIEW_IMAGE:
			// The viewer returns a del flag with the slot index; only a deletion changes the
			// arrays.
			Bundle b = data.getExtras();
			Boolean bDel = b.getBoolean("del");
			int index = b.getInt("index");
			String file = b.getString("file");
			if (bDel)
				delImage(index, file);
			break;
		case REQUEST_CODE_PICK_IMAGE:
			Uri uri = data.getData();
			// The picker's content URI is resolved to a file path by reading the DATA column of
			// its first row.
			String[] fpc = { MediaStore.Images.Media.DATA };
			Cursor cs = getContentResolver().query(uri, fpc, null, null, null);
			cs.moveToFirst();
			int idx = cs.getColumnIndex(fpc[0]);
			String path = cs.getString(idx);
			cs.close();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode reads only the dimensions so the sample size is chosen before
			// pixels are allocated; the second decode loads the subsampled bitmap.
			opts.inJustDecodeBounds = true;
			Bitmap bitmapOrg = BitmapFactory.decodeFile(path, opts);
			// Passing -1 and 1638400 limits only the pixel count: a 4000x3000 image gets sample
			// size 3, rounded to 4, and decodes to 1000x750.
			opts.inSampleSize = computeSampleSize(opts, -1, 1638400);
			opts.inJustDecodeBounds = false;
			bitmapOrg = BitmapFactory.decodeFile(path, opts);
			// No bitmap means the pick gave no readable image file, so no slot is added.
			if (bitmapOrg == null)
				break;
			// 获取这个图片的宽和高
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			int n = width > height ? width : height;
			// Scales so the longer side is exactly 800 pixels, up or down: 1000x750 gives ratio
			// 0.8 and 800x600, while 400x300 gives ratio 2 and also 800x600.
			float ratio = 800.0f / n;
			width = (int) (width * ratio);
			height = (int) (height * ratio);
			Bitmap bitmapNew = Bitmap.createScaledBitmap(bitmapOrg, width,
					height, true);
			String picDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/letongmvp/";
			String timeStamp = GenFileName.gen();
			// Each saved copy gets a fresh generated name; path_p is the local file kept in
			// bmpfile, and filename becomes the upload key and URL suffix.
			String path_p = picDir + timeStamp + ".jpg";
			String filename = timeStamp + ".jpg";
			// 保存图片
			File f = new File(path_p);
			if (f.exists())
				f.delete();
			// mkdirs creates the save directory, since a gallery pick does not pass through the
			// camera branch of selectImage, which is where it is otherwise made.
			f.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(f);
				bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			showNewPhoto(path_p, filename);
			break;
		case REQUEST_CODE_GETIMAGE_BYCAMERA:
			// The camera wrote its photo to the file named in selectImage, so this branch decodes
			// FILE_SAVEPATH plus origFileName with the same two-pass sampling and 800-pixel
			// scaling as the gallery branch.
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			bitmapOrg = BitmapFactory.decodeFile(FILE_SAVEPATH + origFileName,
					opts);
			opts.inSampleSize = computeSampleSize(opts, -1, 1638400);
			opts.inJustDecodeBounds = false;
			bitmapOrg = BitmapFactory.decodeFile(FILE_SAVEPATH + origFileName,
					opts);
			if (bitmapOrg != null) {
				// 获取这个图片的宽和高
				width = bitmapOrg.getWidth();
				height = bitmapOrg.getHeight();

				n = width > height ? width : height;
				ratio = 800.0f / n;

				width = (int) (width * ratio);
				height = (int) (height * ratio);
				bitmapNew = Bitmap.createScaledBitmap(bitmapOrg, width, height,
						true);
				picDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/letongmvp/";
				timeStamp = GenFileName.gen();
				path_p = picDir + timeStamp + ".jpg";
				filename = timeStamp + ".jpg";
				// 保存图片
				f = new File(path_p);
				if (f.exists())
					f.delete();
				try {
					FileOutputStream out = new FileOutputStream(f);
					bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				showNewPhoto(path_p, filename);
			}
			break;
		case REQUEST_CODE_SELECT_STUDENT:
			// The list is rebuilt from the shared student list's checked flags, so unchecking a
			// student in the selection screen drops it here.
			list.clear();
			for(StudentItem item:myApp.student_list){
				if(item.bCheck){
					list.add(item);
				}
			}
			break;
		}
	}

	/**
	 * Toggles playback of the recorded file. Stopping releases the player and nulls it so the next
	 * start creates a fresh one. The completion listener does the same when the clip ends by
	 * itself.
	 */
	private void onPlay() {
		if (bRecord) {
			Toast.makeText(this, "正在录音，请结束录音后试听。", Toast.LENGTH_SHORT).show();
			return;
		}
		if (bPlay) {
			tv_msg.setText("点击录音");
			bPlay = false;
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			btn_play.setBackgroundResource(R.drawable.button_play2);
		} else {
			tv_msg.setText("正在回放");
			bPlay = true;
			btn_play.setBackgroundResource(R.drawable.button_pause);
			mPlayer = new MediaPlayer();
			try {
				// prepare is synchronous, so start runs only once the file is ready; an
				// IOException resets the flag, text and button.
				mPlayer.setDataSource(str_audio_path);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				bPlay = false;
				Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
				tv_msg.setText("点击录音");
				btn_play.setBackgroundResource(R.drawable.button_play2);
			}
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					tv_msg.setText("已停止回放");
					btn_play.setBackgroundResource(R.drawable.button_play2);
					bPlay = false;
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
				}
			});
		}
	}

	private void onRecord() {
		if (bPlay) {
			Toast.makeText(this, "正在回放，请结束回放后录音。", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (bRecord) {
			// Cancelling the timer stops the tick task; cur is reset so the next recording counts
			// from zero.
			timer.cancel();
			cur = 0;
			tv_msg.setText("点击录音");
			bRecord = false;
			try {
				mRecorder.stop();
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			} catch (Exception e) {
				Toast.makeText(this, "停止录音失败:" + e.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			tv_msg.setText("正在录音");
			hasStartedRecording = true;
			bRecord = true;
			mRecorder = new MediaRecorder();
			// MediaRecorder needs this order: audio source, output format, output file, encoder,
			// then prepare and start.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setOutputFile(str_audio_path);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				Toast.makeText(this, "mRecorder.prepare() 失败", Toast.LENGTH_SHORT)
						.show();
				tv_msg.setText("点击录音");
				bRecord = false;
				mRecorder.release();
				mRecorder = null;
				return;
			}
			mRecorder.start();
			pb.setProgress(0);
			// A cancelled Timer cannot schedule again, so each recording gets a new daemon Timer
			// and task, ticking once a second after a one-second delay.
			if (timer != null && timerTask != null) {
				timerTask.cancel();
			}
			timerTask = new MyTimerTask();
			timer = new Timer(true);
			timer.schedule(timerTask, 1000, 1000);
		}
	}

	/**
	 * Each tick runs on the UI thread so it can touch views and the recorder; at tick 90 it stops
	 * and releases the recorder itself, capping a recording at about 90 seconds.
	 */
	private class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cur++;
					if (cur >= max) {
						timer.cancel();
						cur = 0;
						tv_msg.setText("点击录音");
						bRecord = false;
						mRecorder.stop();
						mRecorder.release();
						mRecorder = null;
					}
					// cur was reset to 0 when the limit was hit, so the final tick still advances
					// the bar; a full recording moves it 90 steps from the 0 set at start.
					if (cur <= max) {
						pb.incrementProgressBy(1);
					}
				}
			});
		}
	};

	/**
	 * While recording or playback runs, every key press is consumed with a toast, so back cannot
	 * leave the screen; the finish button still can.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (bPlay) {
			Toast.makeText(this, "正在回放，请先结束回放。", Toast.LENGTH_SHORT).show();
			return true;
		} else if (bRecord) {
			Toast.makeText(this, "正在录音，请先结束录音。", Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The finish button can close the screen while recording or playing, so the timer is
	 * cancelled and the recorder and player are released here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	
	/**
	 * These request codes tell onActivityResult which launched screen is answering.
	 */
	private final static int REQUEST_CODE_VIEW_IMAGE = 1;
	private static final int REQUEST_CODE_PICK_IMAGE = 2;
	private static final int REQUEST_CODE_SELECT_STUDENT = 3;

	// 拍照
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 4;

	/**
	 * imgCount is both the number of attached photos and the index of the add slot; ivary has ten
	 * view slots while the three data arrays hold at most nine photos.
	 */
	private int imgCount = 0;
	private ImageView ivary[] = new ImageView[10];
	private Bitmap bmpary[] = new Bitmap[9];
	private String bmpfile[] = new String[9];
	private String filenames[] = new String[9];
	
	/**
	 * origFileName links selectImage to the camera branch of onActivityResult, which reads the
	 * captured photo from this name.
	 */
	private String origFileName;
	private String cropFileName;
	private Uri origUri;
	private Uri cropUri;
	private File protraitFile;
	private String protraitPath;
	private final static String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
}
