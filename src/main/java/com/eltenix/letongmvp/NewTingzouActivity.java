/*
 * Records audio to the path given in the intent and lets the teacher play it back, pick students
 * on a separate screen and enter a requirement. It then uploads the audio and creates homework of
 * a fixed type for those students. Recording and playback exclude each other through the bRecord
 * and bPlay flags, which also block the OK and back keys. onOK checks the state and inputs, then
 * uploadAudio fetches an upload token and sends the file; its completion handler calls
 * addHomework, which posts the audio URL, student ids and remark and closes with RESULT_OK on
 * success. While recording, a timer ticks once a second to advance the progress bar and stops the
 * recording after max ticks.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.StringResult;
import com.eltenix.letongmvp.obj.StudentItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NewTingzouActivity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_CODE_SELECT_STUDENT = 3;
	private String h_type = "听奏";// 听奏
	private MyApp myApp;
	private CustomProgressDialog cpd;
	private String str_audio_path;
	private Button btn_ok;
	private ImageButton btn_finish, btn_record, btn_play;
	private RelativeLayout rl_stu;
	private TextView tv_msg;
	private EditText et_remark;
	private boolean bRecord = false;
	private boolean bPlay = false;
	private MediaPlayer mPlayer = null;
	private MediaRecorder mRecorder = null;

	private ProgressBar pb;
	/**
	 * max is the recording limit in one-second timer ticks, so a recording stops itself after
	 * about 90 seconds. cur counts the ticks of the current recording.
	 */
	private int max = 90, cur = 0;
	private Timer timer = null;
	private MyTimerTask timerTask = null;
	private boolean bRecorded = false;
	private String audio_url, remark;

	/**
	 * Students chosen in the picker, filled only in onActivityResult from the checked items of
	 * myApp.student_list.
	 */
	private List<StudentItem> list = new ArrayList<StudentItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_tingzou);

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

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:

			onOK();

			break;
		case R.id.btn_finish:
			finish();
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

	private void onOK() {
		// The checks run in order: an active recording, then playback, then an empty student list,
		// then an empty remark. The first that fails shows its message, and nothing is uploaded.
		if (bRecord) {
			Toast.makeText(this, "正在录音，请结束录音后上传。", Toast.LENGTH_SHORT).show();
		} else if (bPlay) {
			Toast.makeText(this, "正在回放，请结束回放后上传。", Toast.LENGTH_SHORT).show();
		} else if (list.size() == 0) {
			Toast.makeText(this, "请选择一位或多位学员", Toast.LENGTH_SHORT).show();
		} else {
			remark = et_remark.getText().toString();
			if (remark.length() == 0) {
				Toast.makeText(this, "请输入作业要求", Toast.LENGTH_SHORT).show();
			} else {
				uploadAudio();
			}

		}
	}

	/**
	 * Fetches a token and then uploads, all off the UI thread. addHomework starts from the
	 * upload's completion callback once the upload succeeded.
	 */
	private void uploadAudio() {
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
						"qiniu_get_token", StringResult.class.getName());
				JResult<StringResult> result = hi.invoke(false);
				if (result.code == 0) {
					File file = new File(str_audio_path);
					// The URL is built from the file name, which is also passed as the upload key
					// below, so the homework points at the name the file is stored under.
					audio_url = "http://media-cdn.example/"
							+ file.getName();
					// The file, its name as key and the token from result.item.result are passed
					// to MyApp.um.put. The completion handler then decides whether addHomework
					// runs.
					MyApp.um.put(file, file.getName(), result.item.result,
							new UpCompletionHandler() {
								@Override
								public void complete(String key,
										ResponseInfo info, JSONObject response) {
									// A missing file is reported at once on this worker
									// thread.
									if (!info.isOK()) {
										failed(cpd, "上传失败");
										return;
									}
									addHomework();
								}
							}, null);
				} else {
					failed(cpd, result.msg);
				}

			}
		}.start();
	}

	/**
	 * Runs only after a successful upload, while the progress dialog shown by uploadAudio is still
	 * up. The UI callback dismisses it in both outcomes.
	 */
	private void addHomework() {
		new Thread() {
			public void run() {
				// Joins the checked ids with commas and trims the last one. For example, ids 12
				// and 15 give "12,15," and then "12,15".
				String student_ids = "";
				for (StudentItem si : list) {
					if (si.bCheck) {
						student_ids = student_ids + si.id + ",";
					}
				}
				if (student_ids.length() > 0) {
					student_ids = student_ids.substring(0,
							student_ids.length() - 1);
				}
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
						"teacher_add_homework2", StringResult.class.getName());
				hi.setParam("teacher_id", myApp.tResult.id);
				hi.setParam("homework_url", audio_url);
				hi.setParam("student_ids", student_ids);
				hi.setParam("h_type", h_type);
				hi.setParam("remark", remark);
				final JResult<StringResult> result = hi.invoke(false);

				runOnUiThread(new Runnable() {
					public void run() {

						if (result.code == 0) {
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(NewTingzouActivity.this, result.msg,
									Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			};
		}.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the previous selection untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SELECT_STUDENT:
				list.clear();
				for (StudentItem item : myApp.student_list) {
					if (item.bCheck) {
						list.add(item);
					}
				}
				break;
			}
		}
	}

	private void onPlay() {
		if (bRecord) {
			Toast.makeText(this, "正在录音，请结束录音后试听。", Toast.LENGTH_SHORT).show();
		} else if (!bPlay) {
			tv_msg.setText("正在回放");
			bPlay = true;
			btn_play.setBackgroundResource(R.drawable.button_pause);
			// A new player is made for each playback. prepare blocks until the local file is
			// ready, and a failure resets the flag, text and button.
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(str_audio_path);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {

				bPlay = false;
				Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
				tv_msg.setText("点击范唱");
				btn_play.setBackgroundResource(R.drawable.button_play2);
			}

			// When playback ends by itself, the player is released here, so the next tap starts
			// with a fresh one.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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

		} else {
			// Tapping while playing stops playback early and releases the player the same way the
			// completion handler does.
			tv_msg.setText("点击范唱");
			bPlay = false;
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			btn_play.setBackgroundResource(R.drawable.button_play2);
		}
	}

	private void onRecord() {
		if (bPlay) {
			Toast.makeText(this, "正在回放，请结束回放后录音。", Toast.LENGTH_SHORT).show();
		} else if (bRecord) {
			// A cancelled Timer cannot take new tasks, which is why the start branch below creates
			// a new Timer for each recording.
			timer.cancel();
			cur = 0;
			tv_msg.setText("点击范唱");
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
			bRecorded = true;
			bRecord = true;
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// MediaRecorder needs the source, then the format, then the file and encoder, all
			// before prepare; changing this order makes the calls throw.
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			// Each recording overwrites the same file, and that file is the one played back and
			// uploaded.
			mRecorder.setOutputFile(str_audio_path);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			try {
				mRecorder.prepare();
			} catch (IOException e) {
				Toast.makeText(this, "mRecorder.prepare() 失败", Toast.LENGTH_SHORT)
						.show();
				tv_msg.setText("点击范唱");
				bRecord = false;
				mRecorder.release();
				mRecorder = null;
				return;
			}
			mRecorder.start();

			// The bar restarts at zero for each recording and then grows by one per tick.
			pb.setProgress(0);

			if (timer != null && timerTask != null) {
				timerTask.cancel();
			}

			timerTask = new MyTimerTask();
			// A daemon timer, so its thread does not keep the process alive. The first tick comes
			// after one second, then one every second.
			timer = new Timer(true);
			timer.schedule(timerTask, 1000, 1000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so back does nothing while recording or playing.
		boolean result = true;
		if (bPlay) {
			Toast.makeText(this, "正在回放，请先结束回放。", Toast.LENGTH_SHORT).show();
		} else if (bRecord) {
			Toast.makeText(this, "正在录音，请先结束录音。", Toast.LENGTH_SHORT).show();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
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
	 * Ticks on the timer thread but does all its work on the UI thread, since it changes views and
	 * the recorder shared with the click handlers. With max at 90, the 90th tick stops and
	 * releases the recorder, cancels the timer and resets cur.
	 */
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cur = cur + 1;
					if (cur >= max) {
						timer.cancel();
						cur = 0;

						tv_msg.setText("点击范唱");
						bRecord = false;
						mRecorder.stop();
						mRecorder.release();
						mRecorder = null;

					}
					if (cur <= max) {
						pb.incrementProgressBy(1);
					}
				}
			});
		}
	}
}
