/*
 * Lists unread messages for either a teacher or a student, chosen by the bTeacher intent extra.
 * That choice sets the server function names and the id parameter used for both the list call and
 * the mark-read call. initList rebuilds the adapter and loads the list on a worker thread, filling
 * it on the UI thread. Tapping a message opens the matching discussion screen for its homework,
 * marks it read in the background and then reloads the list.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.IntItem;
import com.eltenix.letongmvp.obj.MsgItem;

import java.util.ArrayList;
import java.util.List;

public class NewMsgActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private MyApp myApp;
	private CustomProgressDialog cpd;
	private ImageButton btn_refresh;
	private ListView lv_msg;

	private List<MsgItem> list_msg = new ArrayList<MsgItem>();
	private MsgAdapter adapter_msg;
	/**
	 * Defaults to false, so a missing extra selects the student functions.
	 */
	private boolean bTeacher;

	/**
	 * Server function names and id parameter name. They are set once in onCreate and read from
	 * worker threads.
	 */
	private String func, func_set_read, param;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_msg);

		bTeacher = getIntent().getBooleanExtra("bTeacher", false);

		func = "teacher_get_unread_msg_list";
		func_set_read = "teacher_set_msg_read";
		param = "teacher_id";

		if (!bTeacher) {
			func = "student_get_unread_msg_list";
			func_set_read = "student_set_msg_read";
			param = "student_id";
		}

		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		lv_msg = (ListView) findViewById(R.id.lv_msg);
		lv_msg.setOnItemClickListener(this);

		initList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			initList();
			break;
		}
	}

	private void initList() {
		list_msg.clear();
		// A new adapter is set on every call, so the list view drops the rows of the previous load
		// before the fetch completes.
		adapter_msg = new MsgAdapter(this, list_msg);
		lv_msg.setAdapter(adapter_msg);

		cpd.show();
		new Thread() {
			public void run() {

				HttpInvoke<MsgItem> hi = new HttpInvoke<MsgItem>(func,
						MsgItem.class.getName());
				hi.setParam(param, myApp.tResult.id);
				final JResult<MsgItem> result = hi.invoke(true);
				runOnUiThread(new Runnable() {
					public void run() {
						if (result.code == 0) {
							list_msg.addAll(result.items);
							adapter_msg.notifyDataSetChanged();
						} else {
							Toast.makeText(NewMsgActivity.this, result.msg,
									Toast.LENGTH_SHORT).show();
						}
						// The dialog may already have been dismissed, so it is dismissed only
						// while it is showing.
						if (cpd.isShowing()) {
							cpd.dismiss();
						}

					}
				});

			};
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// RESULT_OK is set on every pause, so the caller sees it whenever this screen is left,
		// whether or not anything was read.
		Intent i = new Intent();
		setResult(RESULT_OK, i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MsgItem item = (MsgItem) parent.getItemAtPosition(position);
		final String homework_id = item.homework_id;

		Intent intent = new Intent(getApplicationContext(),
				bTeacher ? BbsListWithheadTeacherActivity.class : BbsListWithheadStudentActivity.class);
		intent.putExtra("homework_id", homework_id);
		intent.putExtra("bTeacher", bTeacher);
		startActivity(intent);

		new Thread() {
			public void run() {

				HttpInvoke<IntItem> hi = new HttpInvoke<IntItem>(func_set_read,
						IntItem.class.getName());
				hi.setParam(param, myApp.tResult.id);
				hi.setParam("homework_id", homework_id);

				hi.invoke(false);
				// The reload waits until the mark-read call returns, so the tapped message no
				// longer appears as unread. The result of that call is not checked.
				runOnUiThread(new Runnable() {
					public void run() {
						initList();
					}
				});
			};
		}.start();
	}
}
