/*
 * Loads the homework detail on a worker thread, then lets the student play the question audio,
 * type an answer, attach a photo from the camera or gallery, and open LydtActivity to record. The
 * results of those screens come back through onActivityResult: savePhoto scales and saves the
 * photo under FILE_SAVEPATH, and the recording arrives already uploaded as audio_url. onOK uploads
 * the photo, if there is one, with a token from qiniu_get_token and calls submit only after that,
 * so the server call with a photo carries the photo's final URL.
 */
package com.eltenix.letongmvp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * A student's answer to a 练耳 homework ("homework_id"): the question with its audio, an answer
 * text, an optional photo and an audio answer recorded and uploaded by LydtActivity. All three
 * go to the server in one student_up_lianer call; success finishes with RESULT_OK.
 */
public class SubmitLianerActivity extends BaseActivity implements View.OnClickListener {
	private static final int REQUEST_CODE_LYDT = 1;
	private static final int REQUEST_CODE_PICK_IMAGE = 2;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 3;
	/**
	 * One folder holds the camera output, the audio path passed to LydtActivity and the re-encoded
	 * photo; each place that uses it creates it with mkdirs when it is missing.
	 */
	private final static String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";

	private String homework_id;
	private HomeworkItem homework;
	private TextView tv_remark, tv_type;
	private Button btn_finish, btn_play, btn_record, btn_ok;
	private EditText et_answer;
	private ImageView iv_answer;
	private MyApp myApp;
	private CustomProgressDialog cpd;
	private MediaPlayer mPlayer = null;
	private boolean bPlay = false;
	/**
	 * Name of the file the camera writes to; it is set before the capture intent starts and read
	 * back when REQUEST_CODE_GETIMAGE_BYCAMERA returns.
	 */
	private String origFileName;
	// The answer photo, once taken or picked, and its upload key.
	private String photo_path = "", photo_name = "";
	// Set from LydtActivity's result; the file is already uploaded then.
	private String audio_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_lianer);
		homework_id = getIntent().getStringExtra("homework_id");
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);

		tv_remark = (TextView) findViewById(R.id.tv_remark);
		tv_type = (TextView) findViewById(R.id.tv_type);
		et_answer = (EditText) findViewById(R.id.et_answer);
		iv_answer = (ImageView) findViewById(R.id.iv_answer);
		btn_finish = (Button) findViewById(R.id.btn_finish);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_record = (Button) findViewById(R.id.btn_record);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_finish.setOnClickListener(this);
		btn_play.setOnClickListener(this);
		btn_record.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		iv_answer.setOnClickListener(this);

		initData();
	}

	private void initData() {
		// The spinner stays up until the detail answer arrives; if the request fails, homework
		// stays null, which onRecord checks.
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("homework_get_detail4",
						HomeworkItem.class.getName());
				hi.setParam("homework_id", homework_id);
				final JResult<HomeworkItem> result = hi.invoke(false);
				runOnUiThread(new Runnable() {
					public void run() {
						if (result.code == 0) {
							homework = result.item;
							tv_remark.setText("题目要求：" + homework.remark);
							tv_type.setText("题目类型：" + homework.h_type);
							// A URL shorter than 10 characters counts as no question audio.
							if (homework.media_url.length() < 10) {
								btn_play.setVisibility(View.GONE);
							}
						} else {
							Toast.makeText(SubmitLianerActivity.this, result.msg, Toast.LENGTH_SHORT).show();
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
		case R.id.btn_finish:
			finish();
			break;
		case R.id.btn_play:
			onPlay();
			break;
		case R.id.iv_answer:
			selectImage();
			break;
		case R.id.btn_record:
			onRecord();
			break;
		case R.id.btn_ok:
			onOK();
			break;
		}
	}

	/**
	 * Toggles the question audio. prepare() on a URL blocks, so it runs on a worker thread.
	 */
	private void onPlay() {
		// bPlay tracks whether a player is live; both the stop tap and the completion listener
		// reset it and release the player, so the next tap builds a fresh MediaPlayer.
		if (bPlay) {
			bPlay = false;
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			btn_play.setText("播放题目");
		} else {
			bPlay = true;
			btn_play.setText("停止播放");
			final MediaPlayer mp_new = new MediaPlayer();
			mPlayer = mp_new;
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					bPlay = false;
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
					btn_play.setText("播放题目");
				}
			});
			new Thread() {
				@Override
				public void run() {
					try {
						// The local reference stays valid if a stop tap clears mPlayer meanwhile.
						mp_new.setDataSource(homework.media_url);
						mp_new.prepare();
						mp_new.start();
					} catch (Exception e) {
						final String msg = "播放失败:" + e.getLocalizedMessage();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(SubmitLianerActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}
	}

	private void onRecord() {
		// LydtActivity needs the question's fields, so it opens only after the detail has loaded.
		if (homework == null) {
			return;
		}
		File savedir = new File(FILE_SAVEPATH);
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		Intent i = new Intent(this, LydtActivity.class);
		// The output path is built from GenFileName.gen() with a .3gp suffix; LydtActivity records
		// there and sends back the uploaded URL rather than the path.
		i.putExtra("str_audio_path", FILE_SAVEPATH + GenFileName.gen() + ".3gp");
		i.putExtra("media_url", homework.media_url);
		i.putExtra("h_type", homework.h_type);
		i.putExtra("remark", homework.remark);
		startActivityForResult(i, REQUEST_CODE_LYDT);
	}

	private void selectImage() {
		new AlertDialog.Builder(this).setItems(new String[] { "拍照", "从相册选择" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the camera and item 1 the gallery, in the order of the array
						// above.
						if (which == 0) {
							File savedir = new File(FILE_SAVEPATH);
							if (!savedir.exists()) {
								savedir.mkdirs();
							}
							origFileName = "osc_" + GenFileName.gen() + ".jpg";
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// With EXTRA_OUTPUT set, the camera writes the full-size file to that
							// Uri, which is why the result case reads origFileName instead of
							// data.
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(FILE_SAVEPATH + origFileName)));
							startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or recording screen leaves the earlier photo and audio
		// unchanged.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CODE_LYDT:
			audio_url = data.getStringExtra("audio_url");
			// A later recording replaces audio_url, so only the newest one is submitted.
			btn_record.setText("已录音，点击重录");
			break;
		case REQUEST_CODE_PICK_IMAGE:
			// The picked content Uri is turned into a file path through the DATA column.
			String[] fpc = { MediaStore.Images.Media.DATA };
			Cursor cs = getContentResolver().query(data.getData(), fpc, null, null, null);
			// Only the first row is read, since the query is for a single content Uri.
			cs.moveToFirst();
			String path = cs.getString(cs.getColumnIndex(fpc[0]));
			cs.close();
			savePhoto(path);
			break;
		case REQUEST_CODE_GETIMAGE_BYCAMERA:
			savePhoto(FILE_SAVEPATH + origFileName);
			break;
		}
	}

	/**
	 * Re-encodes the photo with its long side at 800 px under a fresh GenFileName name, which is
	 * also its upload key, and shows it.
	 */
	private void savePhoto(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass reads only the size: outWidth and outHeight are filled in and no pixels
		// are decoded.
		BitmapFactory.decodeFile(path, opts);
		int n = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
		// Values below 2 mean no subsampling; larger ones are rounded down to a power of two.
		opts.inSampleSize = n / 800;
		opts.inJustDecodeBounds = false;
		Bitmap bitmapOrg = BitmapFactory.decodeFile(path, opts);
		if (bitmapOrg == null) {
			Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		// Scales the long side to exactly 800. For example, a 2000x1500 photo gets inSampleSize 2,
		// decodes at 1000x750, and ratio 0.8 gives 800x600. A photo 600 px on its long side gets
		// inSampleSize 0 and ratio 1.33, so it is enlarged to 800.
		float ratio = 800.0f / (width > height ? width : height);
		Bitmap bitmapNew = Bitmap.createScaledBitmap(bitmapOrg, (int) (width * ratio),
				(int) (height * ratio), true);
		// Each new photo replaces the previous name and path, so only the last photo taken or
		// picked is uploaded.
		photo_name = GenFileName.gen() + ".jpg";
		photo_path = FILE_SAVEPATH + photo_name;
		try {
			FileOutputStream out = new FileOutputStream(photo_path);
			bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		iv_answer.setImageBitmap(bitmapNew);
	}

	/**
	 * Needs at least one of text, photo and audio. The photo, if any, is uploaded first.
	 */
	private void onOK() {
		final String answer_text = et_answer.getText().toString();
		// Text, photo and audio are each optional, and an empty string means absent, so the check
		// is on length.
		if (answer_text.length() == 0 && photo_path.length() == 0 && audio_url.length() == 0) {
			Toast.makeText(this, "请输入答案、拍照或录音", Toast.LENGTH_SHORT).show();
			return;
		}
		cpd.show();
		// Without a photo the server call starts at once with an empty answer_img.
		if (photo_path.length() == 0) {
			submit(answer_text, "");
			return;
		}
		new Thread() {
			public void run() {
				// The token request blocks, so it runs on this worker thread; the spinner shown
				// above stays up through the token, upload and submit steps.
				final JResult<StringResult> result = new HttpInvoke<StringResult>("qiniu_get_token",
						StringResult.class.getName()).invoke(false);
				if (result.code == 0) {
					// put uploads the file under the key photo_name with the token from
					// result.item.result; the completion handler then calls submit, which starts
					// its own thread.
					MyApp.um.put(new File(photo_path), photo_name, result.item.result, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							// The URL sent to the server is the media host followed by the upload
							// key.
							submit(answer_text, "http://media.example/" + photo_name);
						}
					}, null);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SubmitLianerActivity.this, result.msg, Toast.LENGTH_SHORT).show();
							cpd.dismiss();
						}
					});
				}
			}
		}.start();
	}

	private void submit(final String answer_text, final String answer_img) {
		new Thread() {
			public void run() {
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("student_up_lianer",
						HomeworkItem.class.getName());
				// student_id comes from MyApp.tResult, which is set at login.
				hi.setParam("student_id", myApp.tResult.id);
				hi.setParam("homework_id", homework_id);
				hi.setParam("answer_text", answer_text);
				hi.setParam("answer_img", answer_img);
				hi.setParam("answer_audio", audio_url);
				final JResult<HomeworkItem> result = hi.invoke(false);
				runOnUiThread(new Runnable() {
					public void run() {
						// On failure the screen stays open with its answers, so OK can be tapped
						// again; any photo is then uploaded again as well.
						cpd.dismiss();
						if (result.code == 0) {
							Toast.makeText(SubmitLianerActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(SubmitLianerActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Frees a player that is still live when the screen closes during playback.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
}
