/*
 * Shows a swipeable set of images fetched from the server, with an "n/total" counter and a row of
 * dots marking the current page. onCreate picks one of two fetch methods by whether the
 * homework_id extra is non-empty. The chosen method posts the request on a background thread and
 * fills album_list there. Back on the UI thread it shows a toast on failure or builds the pager.
 * initViewPages creates one image view per item and routes page changes to setCurDot, which keeps
 * the dots and counter in step with currentIndex_albums.
 */
package com.eltenix.letongmvp;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.ImgItem;

import java.util.ArrayList;
import java.util.List;

public class ViewMultiImageActivity extends BaseActivity {
	private ViewPager vp_albums;
	private ViewPagerAdapter vpAdapter_albums;
	/**
	 * One image view per entry of album_list, in the same order; initViewPages clears and rebuilds
	 * it.
	 */
	private List<View> views_albums;

	/**
	 * Dots in page order; the dot at currentIndex_albums is disabled to mark the shown page, and
	 * the others stay enabled.
	 */
	private ImageView[] dots_albums;
	private int currentIndex_albums;

	/**
	 * Page the pager opens on; onCreate sets it to 0.
	 */
	private int index;

	/**
	 * Filled on a background thread by the fetch methods and read on the UI thread only inside the
	 * runOnUiThread callback.
	 */
	private List<ImgItem> album_list = new ArrayList<ImgItem>();
	private String homework_id;
	private String group_id;
	private CustomProgressDialog cpd;
	private TextView tv_count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_multi_image);

		views_albums = new ArrayList<View>();

		cpd = CustomProgressDialog.createDialog(this);
		tv_count = (TextView) findViewById(R.id.tv_count);

		homework_id = getIntent().getStringExtra("homework_id");
		group_id = getIntent().getStringExtra("group_id");
		index = 0;
		// A non-empty homework_id selects the homework image list; otherwise the group_id extra is
		// used.
		if (homework_id.length() > 0)
			getAlbums();
		else
			getAlbums_group();
	}

	/**
	 * Fetches the images for homework_id; the dialog opens before the thread starts and closes in
	 * the UI callback on both success and failure.
	 */
	private void getAlbums() {
		album_list.clear();
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<ImgItem> hi = new HttpInvoke<ImgItem>(
						"homework_get_imgs", ImgItem.class.getName());
				hi.setParam("homework_id", homework_id);
				final JResult<ImgItem> result = hi.invoke(true);
				if (result.code == 0) {
					// Filled before the UI callback is queued, so the views are built only after
					// the list holds every item.
					album_list.addAll(result.items);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code != 0) {
							Toast.makeText(ViewMultiImageActivity.this,
									result.msg, Toast.LENGTH_SHORT).show();
						} else {
							// The counter starts at the first page, e.g. 4 images give "1/4".
							tv_count.setText("1/" + album_list.size());
							if (album_list.size() > 0)
								initViewPages();
						}
						cpd.dismiss();
					}
				});
			}
		}.start();

	}

	/**
	 * Same flow as getAlbums, but calls group_get_imgs with group_id.
	 */
	private void getAlbums_group() {
		album_list.clear();
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<ImgItem> hi = new HttpInvoke<ImgItem>(
						"group_get_imgs", ImgItem.class.getName());
				hi.setParam("group_id", group_id);
				final JResult<ImgItem> result = hi.invoke(true);
				if (result.code == 0) {
					album_list.addAll(result.items);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code != 0) {
							Toast.makeText(ViewMultiImageActivity.this,
									result.msg, Toast.LENGTH_SHORT).show();
						} else {
							tv_count.setText("1/" + album_list.size());
							if (album_list.size() > 0)
								initViewPages();
						}
						cpd.dismiss();
					}
				});
			}
		}.start();

	}

	// 初始化页面
	protected void initViewPages() {
		// Builds views for all fetched items, then attaches the adapter; dots exist only when
		// count is above zero, and setCurDot relies on them.
		int count = album_list.size();
		views_albums.clear();
		for (int i = 0; i < count; i++) {
			QiniuImageView riv = new QiniuImageView(this);
			riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Each image URL gets a fixed query suffix appended before loading.
			riv.setImageUrl(album_list.get(i).img_url
					+ "?imageView2/2/w/1000/h/1000");
			riv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Any tap on an image closes the viewer.
					finish();
				}
			});

			views_albums.add(riv);
		}
		vp_albums = (ViewPager) findViewById(R.id.viewpager_albums);
		vpAdapter_albums = new ViewPagerAdapter(views_albums);
		vp_albums.setAdapter(vpAdapter_albums);
		vp_albums.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				setCurDot(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// 初始化底部小点
		if (count > 0)
			InitDots();
		vp_albums.setCurrentItem(index);
	}

	/**
	 * Moves the marker: the new dot is disabled, the old one re-enabled, and the counter shows the
	 * 1-based position, e.g. position 2 of 5 gives "3/5". Returns early when the page has not
	 * changed.
	 */
	protected void setCurDot(int position) {
		if (position < 0 || position > album_list.size()
				|| currentIndex_albums == position) {
			return;
		}
		dots_albums[position].setEnabled(false);
		dots_albums[currentIndex_albums].setEnabled(true);
		currentIndex_albums = position;
		tv_count.setText(String.valueOf(position + 1) + "/" + album_list.size());
	}

	/**
	 * Adds one dot per item to ll_albums with dot 0 marked, and hides the row when there is only
	 * one image.
	 */
	private void InitDots() {
		LinearLayout ll_albums = (LinearLayout) findViewById(R.id.ll_albums);
		dots_albums = new ImageView[album_list.size()];

		// 循环取得小点图片
		for (int i = 0; i < album_list.size(); i++) {
			ImageView dot = new ImageView(this);
			dot.setBackgroundResource(R.drawable.dot2);
			ll_albums.addView(dot);
			// Reads the dot back by child position, which equals i only if ll_albums had no
			// children before this loop.
			dots_albums[i] = (ImageView) ll_albums.getChildAt(i);
			dots_albums[i].setEnabled(true);
			dots_albums[i].setTag(i);// 设置位置tag
		}

		// Marks the first page, matching the pager's initial item when index is 0.
		currentIndex_albums = 0;
		dots_albums[currentIndex_albums].setEnabled(false);

		if (album_list.size() == 1) {
			ll_albums.setVisibility(View.GONE);
		} else {
			ll_albums.setVisibility(View.VISIBLE);
		}
	}
}
