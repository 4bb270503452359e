/*
 * Lets a teacher pick one video for the homework whose id arrives in the homework_id extra, and
 * returns it to the calling activity. onCreate starts initList, which loads the videos from
 * teacher_get_bbsvideo on a background thread and fills bbsvideo_list on the UI thread for
 * BbsvideoAdapter to show. btn_ok returns the chosen item's video_url and name as extras with
 * RESULT_OK. btn_finish returns RESULT_CANCELED with no data.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.BbsvideoItem;

import java.util.ArrayList;
import java.util.List;

public class SelectBbsvideoActivity extends BaseActivity implements
		OnClickListener {
	private MyApp myApp;
	private ListView lv_lesson;
	public List<BbsvideoItem> bbsvideo_list = new ArrayList<BbsvideoItem>();
	private BbsvideoAdapter sa;
	private CustomProgressDialog cpd;
	private ImageButton btn_finish;
	private Button btn_ok;
	private String homework_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bbsvideo);
		homework_id = getIntent().getStringExtra("homework_id");
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		lv_lesson = (ListView) findViewById(R.id.lv_lesson);
		sa = new BbsvideoAdapter(this, bbsvideo_list);
		lv_lesson.setAdapter(sa);
		initList();
	}

	private void initList() {
		bbsvideo_list.clear();
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				HttpInvoke<BbsvideoItem> hi = new HttpInvoke<BbsvideoItem>(
						"teacher_get_bbsvideo", BbsvideoItem.class.getName());
				hi.setParam("homework_id", homework_id);
				hi.setParam("teacher_id", myApp.tResult.id);
				final JResult<BbsvideoItem> result = hi.invoke(true);

				SelectBbsvideoActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code == 0) {
							bbsvideo_list.addAll(result.items);
							sa.notifyDataSetChanged();
						} else {
							// Errors show the server message prefixed with 001:, and the progress
							// dialog is closed on success or failure.
							Toast.makeText(SelectBbsvideoActivity.this,
									"001:" + result.msg, Toast.LENGTH_SHORT)
									.show();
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
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_ok:
			// The first item in list order with bSelected set is returned. If none is set, a toast
			// asks for a choice and the activity stays open.
			BbsvideoItem selected_item = null;
			for (BbsvideoItem item : bbsvideo_list) {
				if (item.bSelected) {
					selected_item = item;
					break;
				}
			}
			if (selected_item == null) {
				Toast.makeText(getApplicationContext(), "请选择一个视频",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent i = new Intent();
				i.putExtra("video_url", selected_item.video_url);
				i.putExtra("video_name", selected_item.name);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
			break;
		}
	}

}
