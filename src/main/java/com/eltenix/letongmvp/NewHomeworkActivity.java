/*
 * Lets a teacher pick students from a list loaded from the server, choose one of two homework type
 * labels with a pair of radio buttons, and type a requirement in a pop-up dialog. It then sends
 * the homework for the media URL passed in the intent. onCreate wires the views and calls
 * initList, which fetches the teacher's students on a worker thread and hands them to the adapter
 * on the UI thread. The OK button opens the remark dialog, whose confirm button stores remark and
 * calls addHomework. addHomework sends the checked students, h_type and remark, and on success the
 * screen closes with RESULT_OK.
 */
package com.eltenix.letongmvp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.StringResult;
import com.eltenix.letongmvp.obj.StudentItem;

import java.util.ArrayList;
import java.util.List;

public class NewHomeworkActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private MyApp myApp;
	private CustomProgressDialog cpd;
	private EditText et_pl;
	private ListView lv_student;
	/**
	 * Type label sent with the homework. It starts as the label of rb_shichang and is kept in step
	 * with the radio buttons by onCheckedChanged.
	 */
	private String h_type;
	private String h_url;
	private String remark;
	private Button btn_ok;
	private ImageButton btn_finish;
	private RadioButton rb_shichang, rb_tanzou;

	private StudentAdapter sa;
	/**
	 * Backing list shared with the adapter sa. It is changed only on the UI thread, and each fill
	 * is followed by notifyDataSetChanged.
	 */
	private List<StudentItem> list = new ArrayList<StudentItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_homework);

		h_type = "视唱";

		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);

		h_url = getIntent().getStringExtra("homework_url");

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		rb_shichang = (RadioButton) findViewById(R.id.rb_shichang);
		rb_tanzou = (RadioButton) findViewById(R.id.rb_tanzou);

		btn_ok.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		rb_shichang.setOnCheckedChangeListener(this);
		rb_tanzou.setOnCheckedChangeListener(this);

		lv_student = (ListView) findViewById(R.id.lv_student);
		sa = new StudentAdapter(this, list);
		lv_student.setAdapter(sa);

		initList();

	}

	private void initList() {
		// The list is cleared before loading, so a repeat call does not append duplicate students.
		// The progress dialog stays up until the UI callback dismisses it, on success or failure.
		list.clear();
		cpd.show();
		new Thread() {
			public void run() {

				HttpInvoke<StudentItem> hi = new HttpInvoke<StudentItem>(
						"teacher_get_students_v2", StudentItem.class.getName());
				hi.setParam("teacher_id", myApp.tResult.id);
				final JResult<StudentItem> result = hi.invoke(true);
				// The network call runs on the worker thread, but the list and adapter are touched
				// only inside runOnUiThread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code == 0) {
							list.addAll(result.items);
							sa.notifyDataSetChanged();
						} else {
							Toast.makeText(NewHomeworkActivity.this,
									result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();

					}
				});

			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			getRemark();
			break;
		case R.id.btn_finish:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void getRemark() {
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own layout when first shown and would overwrite an earlier setContentView.
		dlg_pl.show();
		Window win = dlg_pl.getWindow();
		// AlertDialog sets this flag when it has no text field at creation, which would keep the
		// soft keyboard from opening for et_pl.
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_input);
		Button btn_ok = (Button) win.findViewById(R.id.btn_ok);
		et_pl = (EditText) win.findViewById(R.id.et_pl);
		((TextView) win.findViewById(R.id.tv_title)).setText("给Ta留作业");
		et_pl.setHint("请输入作业要求");

		ImageButton btn_close = (ImageButton) win.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg_pl.dismiss();
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is read before the dialog is dismissed and may be empty; addHomework
				// sends it as given.
				remark = et_pl.getText().toString();
				dlg_pl.dismiss();

				addHomework();
			}
		});
	}

	/**
	 * 给学生布置作业
	 */
	private void addHomework() {
		cpd.show();

		new Thread() {
			public void run() {
				// Builds a comma-separated id list from the checked students. For example, checked
				// ids 3 and 7 give "3,7,", and the trailing comma is cut to give "3,7". With none
				// checked, the string stays empty and is sent as is.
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
				hi.setParam("homework_url", h_url);
				hi.setParam("student_ids", student_ids);
				hi.setParam("h_type", h_type);
				hi.setParam("remark", remark);
				final JResult<StringResult> result = hi.invoke(false);

				runOnUiThread(new Runnable() {
					public void run() {

						// On success the caller gets RESULT_OK and this screen closes; otherwise
						// the server message is shown and the user can try again.
						if (result.code == 0) {
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(NewHomeworkActivity.this,
									result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			};
		}.start();

	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// The two buttons are kept exclusive by hand. Checking rb_tanzou unchecks rb_shichang,
		// whose own callback with false sets h_type to "弹奏". The outer branch then sets the same
		// label, so both paths agree.
		switch (v.getId()) {
		case R.id.rb_shichang:
			if (isChecked) {
				rb_tanzou.setChecked(false);
				h_type = "视唱";
			} else {
				h_type = "弹奏";
			}
			break;
		case R.id.rb_tanzou:
			if (isChecked) {
				rb_shichang.setChecked(false);
				h_type = "弹奏";
			} else {
				h_type = "视唱";
			}
			break;
		}
	}
}
