package com.eltenix.letongmvp;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Shows one picked photo (the local path in "file", its slot in "index"). Deleting returns
 * RESULT_OK with del=true, index and file; going back returns RESULT_CANCELED.
 */
public class ViewImageLocalActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_img;
	private Button btn_finish, btn_del;
	private int index;
	private String file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image_local);
		index = getIntent().getIntExtra("index", 0);
		file = getIntent().getStringExtra("file");

		iv_img = (ImageView) findViewById(R.id.iv_img);
		btn_finish = (Button) findViewById(R.id.btn_finish);
		btn_del = (Button) findViewById(R.id.btn_del);
		btn_finish.setOnClickListener(this);
		btn_del.setOnClickListener(this);

		// The callers' photos are already scaled to 800 px on the long side, so they are decoded
		// whole.
		iv_img.setImageBitmap(BitmapFactory.decodeFile(file));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_del:
			Intent i = new Intent();
			i.putExtra("del", true);
			i.putExtra("index", index);
			i.putExtra("file", file);
			setResult(RESULT_OK, i);
			finish();
			break;
		}
	}
}
