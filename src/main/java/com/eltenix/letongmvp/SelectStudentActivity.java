/*
 * Loads the teacher's students into the application-wide myApp.student_list. The user checks them
 * one by one through StudentAdapter, or all at once with cb_all. Neither button passes data back:
 * OK only reports RESULT_OK. The caller then reads the bCheck flags from myApp.student_list
 * itself, so this screen and its caller depend on that shared list.
 */
package com.eltenix.letongmvp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.StudentItem;

public class SelectStudentActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
    
	private ListView lv_student;
	private ImageButton btn_finish;
	private Button btn_ok;
	private CheckBox cb_all;
	private MyApp myApp;
	private CustomProgressDialog cpd;
	private StudentAdapter sa;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_student);
		
		this.myApp = (MyApp)this.getApplication();
		
		cpd = CustomProgressDialog.createDialog(this);

		btn_ok = (Button)this.findViewById(R.id.btn_ok);
		btn_finish = (ImageButton)this.findViewById(R.id.btn_finish);
		cb_all = (CheckBox)this.findViewById(R.id.cb_all);
		cb_all.setOnCheckedChangeListener(this);
		btn_ok.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		
		lv_student = (ListView)this.findViewById(R.id.lv_student);
		// The adapter shows the shared list directly, so the clear and addAll in initList reach it
		// through notifyDataSetChanged.
		sa = new StudentAdapter(this,myApp.student_list);
		lv_student.setAdapter(sa);
		
		
		initList();
	}
	
	// list数据初始化
	private void initList(){
		// Emptied at once, so until the reply arrives the shared list holds no students for this
		// screen or any other that reads it.
		myApp.student_list.clear();
		
		cpd.show();
		new Thread() {
			public void run() {
				
				HttpInvoke<StudentItem> hi = new HttpInvoke<StudentItem>("teacher_get_students_v2", StudentItem.class.getName());
				hi.setParam("teacher_id", myApp.tResult.id);

				final JResult<StudentItem> result = hi.invoke(true);

				SelectStudentActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// On success the reply's items replace the list; on failure it stays empty
						// and the server message is shown.
						if( result.code == 0 ){
							myApp.student_list.addAll(result.items);
							sa.notifyDataSetChanged();
						}
						else{
							Toast.makeText(
									SelectStudentActivity.this, 
									result.msg,
									Toast.LENGTH_SHORT
								).show();
						}
						
						cpd.dismiss();
	
					}
				});
				
			}
		}.start();
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_finish:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.btn_ok:
				setResult(RESULT_OK);
				finish();
				break;
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Sets every loaded student's bCheck to the box state, so unchecking cb_all also clears
		// checks that were made one by one.
		for( StudentItem item:myApp.student_list ){
			item.bCheck = isChecked;
		}    
	    sa.notifyDataSetChanged();
	}
	
}
