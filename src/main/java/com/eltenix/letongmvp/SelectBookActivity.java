/*
 * Lists the books of the type passed in the "book_type" extra and acts on a tap according to that
 * type. onCreate binds BookAdapter to book_list and calls initList. initList fetches
 * "get_book_list" on a worker thread behind a progress dialog and fills the list on the UI thread.
 * A tap on a "伴奏" book opens SelectLessonActivity with the book id and closes this screen. A tap
 * on a "视唱" book returns its id and name to the caller under RESULT_OK.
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
import com.eltenix.letongmvp.obj.BookItem;

import java.util.ArrayList;
import java.util.List;

public class SelectBookActivity extends BaseActivity implements View.OnClickListener{
    
	private ListView lv_book;
	private ImageButton btn_finish;
	private String book_type;
	/**
	 * The adapter holds this same list, so initList fills it in place and notifies rather than
	 * assigning a new list.
	 */
	public List<BookItem> book_list = new ArrayList<BookItem>();
	private BookAdapter sa;
	private MyApp myApp;
	private CustomProgressDialog cpd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_book);
		this.book_type = this.getIntent().getStringExtra("book_type");
		
		this.myApp = (MyApp)this.getApplication();
		
		cpd = CustomProgressDialog.createDialog(this);


		btn_finish = (ImageButton)this.findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
		
		lv_book = (ListView)this.findViewById(R.id.lv_book);
		sa = new BookAdapter(this,book_list);
		lv_book.setAdapter(sa);
		
		lv_book.setOnItemClickListener(book_select);
		
		initList();
	}
	
	// list数据初始化
	private void initList(){
		// Cleared before the request so a reload never keeps old rows; new items are added only
		// inside the runOnUiThread block, where the adapter may see the change.
		book_list.clear();
		
		cpd.show();
		new Thread() {
			public void run() {
				
				HttpInvoke<BookItem> hi = new HttpInvoke<BookItem>("get_book_list",BookItem.class.getName());
				hi.setParam("type", book_type);
				hi.setParam("start_index", 0);
				// One request for up to 1000 books from index 0, with no further paging.
				hi.setParam("count", 1000);

				final JResult<BookItem> result = hi.invoke(true);

				SelectBookActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if( result.code == 0 ){
							book_list.addAll(result.items);
							sa.notifyDataSetChanged();
						}
						else{
							Toast.makeText(
									SelectBookActivity.this, 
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
		}
	}
	
	// 单击书目
	private AdapterView.OnItemClickListener book_select = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Ignores taps outside the loaded range; with an empty list size()-1 is -1, so every
			// position returns here.
			if (position == AdapterView.INVALID_POSITION
					|| position > book_list.size() - 1) {
				return;
			}
			BookItem book = book_list.get(position);
			if (book == null) {
				return;
			}
			
			// A book type other than these two leaves the tap without effect.
			if( book_type.compareTo("伴奏")==0 ){
				Intent i = new Intent(SelectBookActivity.this,SelectLessonActivity.class);
				i.putExtra("book_id", book.id);
				startActivity(i);
				finish();				
			}
			else if( book_type.compareTo("视唱")==0 ){
				Intent i = new Intent();
				i.putExtra("book_id", book.id);
				i.putExtra("book_name", book.name);
				setResult(RESULT_OK,i);
				finish();				
			}			
		}
	};	
}
