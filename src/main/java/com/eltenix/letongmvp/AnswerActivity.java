/*
 * Shows the teacher the homework answers of one class group, named by the group_id extra of the
 * launching intent. initList runs at creation and on each refresh click. It empties the list,
 * attaches a fresh adapter and fetches the group's homework on a worker thread, then appends the
 * items on the UI thread.
 */
package com.eltenix.letongmvp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.HomeworkItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级回答
 * 
 */
public class AnswerActivity extends BaseActivity implements View.OnClickListener {

	private ListView lv_answer;
	private ImageButton btn_refresh;

	/**
	 * Shared with the adapter, so items added here appear after notifyDataSetChanged.
	 */
	private List<HomeworkItem> list_answer = new ArrayList<HomeworkItem>();
	private HomeworkAdapterTeacher adapter_answer;

	private MyApp myApp;
	private CustomProgressDialog cpd;
	private String group_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer);
		group_id = getIntent().getStringExtra("group_id");
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		lv_answer = (ListView) findViewById(R.id.lv_answer);
		initList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			initList();
			break;

		default:
			break;
		}

	}

	private void initList() {
		list_answer.clear();
		adapter_answer = new HomeworkAdapterTeacher(this, list_answer);
		lv_answer.setAdapter(adapter_answer);

		cpd.show();
		new Thread() {
			@Override
			public void run() {
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("teacher_get_homework_by_group", HomeworkItem.class.getName());
				hi.setParam("teacher_id", myApp.tResult.id);
				hi.setParam("group_id", group_id);
				final JResult<HomeworkItem> result = hi.invoke(true);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure the list stays empty and the server's message is shown.
						if (result.code == 0) {
							list_answer.addAll(result.items);
							adapter_answer.notifyDataSetChanged();
						}
						else{
							Toast.makeText(AnswerActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						// Guarded by isShowing so that dismiss is skipped when the dialog is no
						// longer up.
						if(cpd.isShowing())cpd.dismiss();
					}
				});

			}
		}.start();
	}

}
