/*
 * Searches samples by the keyword typed into et_key and lists up to 100 results through a
 * SampleAdapter that shares this activity's list. The bTeacher intent extra, false by default,
 * picks the teacher or student search endpoint and id parameter. It is also passed to the adapter
 * so the rows behave for the same role. Pressing btn_ok runs initList, which fetches on a
 * background thread and updates the list and the empty-state view on the UI thread.
 */
package com.eltenix.letongmvp;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.SampleItem;

import java.util.ArrayList;
import java.util.List;

public class SearchSampleActivity extends BaseActivity implements
		OnClickListener {
	private ImageButton btn_left;
	private Button btn_ok;
	private EditText et_key;
	private ListView lv;
	private TextView tv_none;
	private String func, param;
	private MyApp myApp;
	private CustomProgressDialog cpd;
	private List<SampleItem> list = new ArrayList<SampleItem>();
	private SampleAdapter adapter;
	private boolean bTeacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_sample);
		bTeacher = getIntent().getBooleanExtra("bTeacher", false);

		if (bTeacher) {
			func = "teacher_search_sample";
			param = "teacher_id";
		} else {
			func = "student_search_sample";
			param = "student_id";
		}
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		btn_left = (ImageButton) findViewById(R.id.btn_left);
		btn_left.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		et_key = (EditText) findViewById(R.id.et_key);
		tv_none = (TextView) findViewById(R.id.tv_none);
		lv = (ListView) findViewById(R.id.lv);
		adapter = new SampleAdapter(this, list, bTeacher);
		lv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			initList();
			break;
		case R.id.btn_left:
			SearchSampleActivity.this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Old results are cleared and the adapter notified before the request starts, so they vanish
	 * at once. Each search asks again from index 0 for at most 100 items. After a failure the list
	 * stays empty, so the no-results text appears as well as the error toast.
	 */
	private void initList() {
		list.clear();
		adapter.notifyDataSetChanged();
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				HttpInvoke<SampleItem> hi = new HttpInvoke<SampleItem>(func,
						SampleItem.class.getName());
				hi.setParam(param, myApp.tResult.id);
				hi.setParam("key", et_key.getText().toString());
				hi.setParam("start_index", 0);
				hi.setParam("count", 100);

				final JResult<SampleItem> result = hi.invoke(true);
				SearchSampleActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.code == 0) {
							list.addAll(result.items);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(SearchSampleActivity.this,
									result.msg, Toast.LENGTH_SHORT).show();
						}
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
						if (list.size() == 0) {
							tv_none.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						} else {
							tv_none.setVisibility(View.GONE);
							lv.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}
}
