/*
 * Shows one student's homework in a pull-to-refresh, paged list, with the student's nickname,
 * photo and sum taken from the launching intent. The bTeacher extra picks which of two adapters
 * displays the same shared list. Each load runs an HTTP call on a worker thread, stores the
 * response in result, then on the UI thread appends the items, refreshes the chosen adapter and
 * stops the list's loading indicators. Refresh restarts from index 0, while load-more computes its
 * start from the page number in the last response.
 */
package com.eltenix.letongmvp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.view.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StudentHomeworkActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener {
    private ImageButton btn_finish;    
    private QiniuImageView iv_photo;
    private TextView tv_nickname;
    private TextView tv_sum;    
    private XListView lv_homework;
    /**
     * Shared with whichever adapter is created, so it must only change on the UI thread, followed
     * by notifyDataSetChanged.
     */
    public List<HomeworkItem> list = new ArrayList<HomeworkItem>();
    private HomeworkAdapterStudent adapter_student;
    /**
     * Only one of the two adapters is created, depending on bTeacher; the other stays null.
     */
    private HomeworkAdapterTeacher adapter_teacher;
    private MyApp myApp;
    private CustomProgressDialog cpd;
    private boolean bTeacher;
    
    private String student_id;    
    private String photo;
    private String nickname;
    private String sum;
    
    private int page_size = 10;    
    /**
     * Last server response: written by worker threads, read on the UI thread, and its page number
     * sets the next load-more offset.
     */
    private JResult<HomeworkItem> result = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_homework);
        student_id = getIntent().getStringExtra("student_id");
        photo = getIntent().getStringExtra("photo");
        nickname = getIntent().getStringExtra("nickname");
        sum = getIntent().getStringExtra("sum");
        bTeacher = getIntent().getBooleanExtra("bTeacher", false);
        myApp = (MyApp)this.getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		   	
    	btn_finish = (ImageButton)this.findViewById(R.id.btn_finish);  
    	btn_finish.setOnClickListener(this);
    	
    	lv_homework = (XListView)this.findViewById(R.id.lv_homework);
    	lv_homework.setPullLoadEnable(true);
    	
    	if (bTeacher) {
    		adapter_teacher = new HomeworkAdapterTeacher(this, list);
        	lv_homework.setAdapter(adapter_teacher);
		}
    	else{
        	adapter_student = new HomeworkAdapterStudent(this, list);
        	lv_homework.setAdapter(adapter_student);   	        		
    	}        	
    	lv_homework.setXListViewListener(this);   	
    	    	
    	tv_sum = (TextView)this.findViewById(R.id.tv_sum);
    	tv_nickname = (TextView)this.findViewById(R.id.tv_nickname);
    	iv_photo = (QiniuImageView)this.findViewById(R.id.iv_photo);
    	
        tv_sum.setText(sum);
        tv_nickname.setText(nickname);      
    	iv_photo.setImageUrl(photo);  
    	    	
        initList();  
	}

	private void initList() {
		// Cleared before the request, so a refresh replaces the list rather than appending a
		// duplicate first page.
		list.clear();
		cpd.show();
    	new Thread() {
            @Override
            public void run() {   
            	HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("student_get_homework_paged",HomeworkItem.class.getName());
            	hi.setParam("student_id", student_id);
            	hi.setParam("start_index", 0);
            	hi.setParam("count",page_size);
            	// The call runs off the UI thread; the views are only touched inside runOnUiThread
            	// below.
            	result = hi.invoke(true);
            	runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(result.code == 0) {
							list.addAll(result.items);
							if (bTeacher) {
								adapter_teacher.notifyDataSetChanged();
							}
							else {
								adapter_student.notifyDataSetChanged();  	
							}
							
				            // Stops both the refresh and load-more indicators of the list.
				            onLoad(lv_homework); 
						}
						else{
                            Toast.makeText(StudentHomeworkActivity.this, result.msg,
                                    Toast.LENGTH_SHORT).show();
						}
						// The dialog is only shown by initList, so the check avoids dismissing a
						// dialog that is not showing.
						if(cpd.isShowing()) {
		            		cpd.dismiss();
		            	}
					};					
				});            	
            }
    	}.start();
				
	}
	
	private void loadMore() {
		// With no response yet there is no page number to continue from, so only the indicators
		// are stopped.
		if (result == null) {
			onLoad(lv_homework);
		}
		else {
			new Thread() {
	            @Override
	            public void run() {            	
	            		HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("student_get_homework_paged",HomeworkItem.class.getName());
	                	hi.setParam("student_id", student_id);
	                	// With page_no 1 and page_size 10 the request starts at index 10, right
	                	// after the first page.
	                	hi.setParam("start_index", (result.page.page_no) * page_size);
	                	hi.setParam("count",page_size );
	                	result = hi.invoke(true);
	                	
	                	runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(result.code == 0) {
									list.addAll(result.items);
									if (bTeacher) {
										adapter_teacher.notifyDataSetChanged();
									}
									else {
										adapter_student.notifyDataSetChanged();  	
									}
									
						            onLoad(lv_homework); 
								}
								else{
		                            Toast.makeText(StudentHomeworkActivity.this, result.msg,
		                                    Toast.LENGTH_SHORT).show();
								}
								if(cpd.isShowing()) {
				            		cpd.dismiss();
				            	}
							};					
						});           	
	            }
	    	}.start();
		}
	}
	private void onLoad(XListView ls) {
		Date dt = new Date();
		// Hour and minute are not zero-padded, so 9:05 gives "9点5分".
		String strTime = dt.getHours() + "点" + dt.getMinutes() + "分";
		ls.stopRefresh();
		ls.stopLoadMore();
		ls.setRefreshTime(strTime);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_finish:
			// Closing reports RESULT_CANCELED to the caller.
			this.setResult(RESULT_CANCELED);
			this.finish();
			break;
		}
	}

	@Override
	public void onRefresh(XListView listView) {
		initList();
	}
	@Override
	public void onLoadMore(XListView view) {
            // Load-more only runs when the callback comes from the homework list.
            switch(view.getId()){
            case R.id.lv_homework:
            	loadMore();
                break;
            }
	}

}
