/*
 * Lets a teacher assign homework for one lesson of the book given by the "book_id" extra. The
 * lessons load into lesson_list, students are picked through SelectStudentActivity, and a remark
 * is typed. The OK button checks, in order, that a lesson is selected, that at least one student
 * was picked and that the remark is not empty, then calls addHomework. addHomework posts
 * "teacher_add_homework_banzou" on a worker thread, and only a zero result code closes the screen
 * with RESULT_OK. The student choice is read back from the shared myApp.student_list in
 * onActivityResult, since SelectStudentActivity returns no extras.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.LessonItem;
import com.eltenix.letongmvp.obj.StringResult;
import com.eltenix.letongmvp.obj.StudentItem;

import java.util.ArrayList;
import java.util.List;

public class SelectLessonActivity extends BaseActivity implements View.OnClickListener{
    
	private ListView lv_lesson;
	private ImageButton btn_finish;
	private Button btn_ok;
	private EditText et_remark;
	private RelativeLayout rl_stu;
	
	public List<LessonItem> lesson_list = new ArrayList<LessonItem>();
	private LessonAdapter sa;
	private MyApp myApp;
	private String book_id;
	private CustomProgressDialog cpd;
	
	private final static int REQUEST_CODE_SELECT_STUDENT = 1;	
	/**
	 * Students checked when SelectStudentActivity last returned RESULT_OK; it stays empty until
	 * then, which makes the OK button refuse.
	 */
	private List<StudentItem> list = new ArrayList<StudentItem>();	
	
	/**
	 * Set by the OK handler just before addHomework and read by that method's worker thread.
	 */
	private String remark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_lesson);
		this.book_id = this.getIntent().getStringExtra("book_id");
		
		this.myApp = (MyApp)this.getApplication();
		
		cpd = CustomProgressDialog.createDialog(this);

		btn_ok = (Button)this.findViewById(R.id.btn_ok);
		btn_finish = (ImageButton)this.findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		
		et_remark = (EditText)this.findViewById(R.id.et_remark);
		rl_stu = (RelativeLayout)this.findViewById(R.id.rl_stu);
		rl_stu.setOnClickListener(this);
		
		lv_lesson = (ListView)this.findViewById(R.id.lv_lesson);
		sa = new LessonAdapter(this,lesson_list,false);
		lv_lesson.setAdapter(sa);
		
		
		initList();
	}
	
	// list数据初始化
	private void initList(){
		// Cleared before the request so a reload shows only the new result; the adapter reads this
		// same list.
		lesson_list.clear();
		
		cpd.show();
		new Thread() {
			public void run() {
				
				HttpInvoke<LessonItem> hi = new HttpInvoke<LessonItem>("get_lesson_list",LessonItem.class.getName());
				hi.setParam("book_id", book_id);
				hi.setParam("start_index", 0);
				hi.setParam("count", 1000);

				final JResult<LessonItem> result = hi.invoke(true);

				SelectLessonActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if( result.code == 0 ){
							lesson_list.addAll(result.items);
							sa.notifyDataSetChanged();
						}
						else{
							Toast.makeText(
									SelectLessonActivity.this, 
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
				// Going back reopens the book list with type "伴奏" instead of returning, because
				// SelectBookActivity finished itself when it opened this screen.
				Intent ia = new Intent(SelectLessonActivity.this,SelectBookActivity.class);
				ia.putExtra("book_type", "伴奏");
				startActivity(ia);
				finish();
				break;
			case R.id.btn_ok:
				// Takes the first lesson whose bSelected flag is set; any later selected ones are
				// ignored.
				LessonItem selected_item = null;
				for( LessonItem item:lesson_list ){
					if( item.bSelected == true ){
						selected_item = item;
						break;
					}
				}
				
				if( selected_item == null ){
					Toast.makeText(
							getApplicationContext(), 
							"请选择一个课程",
							Toast.LENGTH_SHORT
						).show();
					return;
				}
				
				if( list.size() == 0 ){
					Toast.makeText(
							getApplicationContext(), 
							"请选择一位或多位学员",
							Toast.LENGTH_SHORT
						).show();
					return;
				}
				

				remark = et_remark.getText().toString();
				if (remark.length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入作业要求", Toast.LENGTH_SHORT).show();
					return;
				}
				

				addHomework(selected_item);
				
				break;
			case R.id.rl_stu:
				Intent i = new Intent(SelectLessonActivity.this,SelectStudentActivity.class);
				startActivityForResult(i, REQUEST_CODE_SELECT_STUDENT);
				break;
				
		}
	}
	
	
	// 布置作业
	private void addHomework(final LessonItem selected_item ){
		cpd.show();
		new Thread() {
			public void run() {
				// Joins the ids of students that are still checked, each followed by a comma, and
				// then strips the last comma. For example, ids 3 and 7 give "3,7," and then "3,7";
				// with none checked the string stays empty.
				String student_ids = "";
				for( StudentItem si : list ){
					if( si.bCheck ){
						student_ids = student_ids + si.id + ",";
					}
				}
				if( student_ids.length() > 0 ){
					student_ids = student_ids.substring(0, student_ids.length()-1);
				}
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("teacher_add_homework_banzou", StringResult.class.getName());
				// The teacher id comes from myApp.tResult, which is set elsewhere in the app.
				hi.setParam("teacher_id", myApp.tResult.id);
				hi.setParam("lesson_id", selected_item.id);
				hi.setParam("student_ids", student_ids);
				hi.setParam("remark", remark);

				final JResult<StringResult> result = hi.invoke(false);

				SelectLessonActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// On failure the screen stays open with the lesson, students and remark as
						// entered, so the user can retry.
						if( result.code == 0 ){
							setResult(RESULT_OK);
							finish();
						}
						else{
							Toast.makeText(
									SelectLessonActivity.this, 
									result.msg,
									Toast.LENGTH_SHORT
								).show();
						}
						
						// Dismissed in both branches, so a failed request does not leave the
						// dialog showing.
						cpd.dismiss();
	
					}
				});
				
			}
		}.start();
	}	
	
	
	
	@Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   
    {   
        // A cancelled student pick leaves the earlier selection in list unchanged.
        if( resultCode == RESULT_OK ) {  
        	switch(requestCode) {   
	        	case REQUEST_CODE_SELECT_STUDENT:   	
	        		// Rebuilds list from the items that SelectStudentActivity left checked in
	        		// myApp.student_list.
	        		list.clear();
	        		for( StudentItem si : myApp.student_list ){
	        			if( si.bCheck ){
	        				list.add(si);
	        			}
	        		}
	        	break;				                		
        	}   
        }           
    } 	
	
	
}
