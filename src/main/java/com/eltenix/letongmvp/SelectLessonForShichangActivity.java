/*
 * Shows the lessons of the book given by the "book_id" extra and returns the chosen one to the
 * caller. initList fetches "get_lesson_list" on a worker thread and fills lesson_list, which
 * LessonAdapter displays. OK returns the first lesson with bSelected set, as "lesson_id" and
 * "lesson_name" under RESULT_OK. The close button returns RESULT_CANCELED with no data.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.LessonItem;

import java.util.ArrayList;
import java.util.List;

public class SelectLessonForShichangActivity extends BaseActivity implements View.OnClickListener{
    
	private ListView lv_lesson;
	private ImageButton btn_finish;
	private Button btn_ok;
	public List<LessonItem> lesson_list = new ArrayList<LessonItem>();
	private LessonAdapter sa;
	private MyApp myApp;
	private String book_id;
	private CustomProgressDialog cpd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_lesson_for_shichang);
		this.book_id = this.getIntent().getStringExtra("book_id");
		
		this.myApp = (MyApp)this.getApplication();
		
		cpd = CustomProgressDialog.createDialog(this);

		btn_ok = (Button)this.findViewById(R.id.btn_ok);
		btn_finish = (ImageButton)this.findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		
		lv_lesson = (ListView)this.findViewById(R.id.lv_lesson);
		sa = new LessonAdapter(this,lesson_list,true);
		lv_lesson.setAdapter(sa);
		
		
		initList();
	}
	
	// list数据初始化
	private void initList(){
		// Emptied first, so a reload never mixes old and new lessons; the adapter shares this list
		// and sees the refill once notified.
		lesson_list.clear();
		
		cpd.show();
		new Thread() {
			public void run() {
				
				HttpInvoke<LessonItem> hi = new HttpInvoke<LessonItem>("get_lesson_list",LessonItem.class.getName());
				hi.setParam("book_id", book_id);
				hi.setParam("start_index", 0);
				// One request for up to 1000 lessons starting at index 0.
				hi.setParam("count", 1000);

				final JResult<LessonItem> result = hi.invoke(true);

				SelectLessonForShichangActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// On failure the list stays empty and only the server message is shown.
						if( result.code == 0 ){
							lesson_list.addAll(result.items);
							sa.notifyDataSetChanged();
						}
						else{
							Toast.makeText(
									SelectLessonForShichangActivity.this, 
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
				LessonItem selected_item = null;
				// The first set bSelected wins; with none set, the screen stays open and shows a
				// prompt.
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
				
				Intent i = new Intent();
				i.putExtra("lesson_id", selected_item.id);
				i.putExtra("lesson_name", selected_item.name);
				setResult(RESULT_OK,i);
				finish();
				break;
		}
	}
	
}
