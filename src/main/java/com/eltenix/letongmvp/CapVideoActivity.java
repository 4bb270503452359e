package com.eltenix.letongmvp;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

/**
 * Records a video with the camera into the path given in "full_path_mp4". Stopping returns
 * RESULT_OK with that path as "str_video_path"; if the recorder cannot start, RESULT_OK with
 * start_fail=true, and the caller falls back to the system camera. Back returns RESULT_CANCELED.
 */
public class CapVideoActivity extends BaseActivity implements View.OnClickListener {
	private SurfaceView sv;
	private Button btn_record, btn_finish;
	private Camera mCamera = null;
	private MediaRecorder mRecorder = null;
	private boolean bRecord = false;
	private String full_path_mp4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cap_video);
		full_path_mp4 = getIntent().getStringExtra("full_path_mp4");

		sv = (SurfaceView) findViewById(R.id.sv);
		btn_record = (Button) findViewById(R.id.btn_record);
		btn_finish = (Button) findViewById(R.id.btn_finish);
		btn_record.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_record:
			if (bRecord) {
				onStopRecord();
			} else {
				onStartRecord();
			}
			break;
		}
	}

	private void onStartRecord() {
		try {
			mCamera = Camera.open();
			// The recorder takes the camera over only after the app unlocks it.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setOutputFile(full_path_mp4);
			mRecorder.setPreviewDisplay(sv.getHolder().getSurface());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// Camera.open() returns null on a device without a back camera, which lands here too.
			release();
			Intent i = new Intent();
			i.putExtra("start_fail", true);
			setResult(RESULT_OK, i);
			finish();
			return;
		}
		bRecord = true;
		btn_record.setText("停止");
	}

	private void onStopRecord() {
		mRecorder.stop();
		release();
		Intent i = new Intent();
		i.putExtra("str_video_path", full_path_mp4);
		setResult(RESULT_OK, i);
		finish();
	}

	private void release() {
		bRecord = false;
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Leaving by the back key while recording must still free the camera.
	 */
	@Override
	protected void onDestroy() {
		release();
		super.onDestroy();
	}
}
