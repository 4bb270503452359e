/*
 * Binds a teacher's homework feed to a list with two kinds of rows: a banner of auto-advancing
 * slides (type 0) and student submissions (type 1) that show a star rating, a remark, media
 * previews and action buttons. Each submission row sends taps to viewer activities, to a
 * star-rating dialog, to a confirmed delete, or to a share popup that posts a WeChat link. Server
 * calls go through HttpInvoke on a new worker thread, and their results are applied on the UI
 * thread, where the shared list is edited and notifyDataSetChanged redraws it. Fields shared
 * across calls are the slider state, which a Handler-driven Runnable reads; star, which the rating
 * dialog writes and its confirm path reads; and pop, which each share tap rebuilds. The context
 * must be an Activity whose application is MyApp, because the constructor and several handlers
 * cast it.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.SliderItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Each HomeworkItem.type must be 0 or 1, since getViewTypeCount reports 2 and getView only has
 * branches for those two values.
 */
public class HomeworkAdapterTeacher extends BaseAdapter {
    private LayoutInflater listContainer; // 视图容器
    /**
     * This is the caller's own list object, not a copy. A delete removes items from it, and a
     * rating changes an item's star field in place, so the caller sees both changes.
     */
    private List<HomeworkItem> list;
    private Context context;
    private MyApp myApp;

    public HomeworkAdapterTeacher(Context context, List<HomeworkItem> _list) {
        this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
        this.list = _list;
        this.context = context;
        // This throws ClassCastException unless context is an Activity whose Application is MyApp.
        // myApp supplies tResult.id, the teacher_id sent with every server call, and wx_api, which
        // sends the share requests.
        this.myApp = (MyApp) ((Activity) context).getApplication();
    }

    /**
     * ListView uses this value to choose which recycled view to hand back, so a type outside 0..1
     * would break recycling. The value is passed through without any check.
     */
    public int getItemViewType(int position) {
        HomeworkItem item = list.get(position);
        return item.type;
    }

    /**
     * This must match the number of cases handled in getView. Adding a row kind means raising this
     * count and adding a holder and branch.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The id is only the row position. After a delete, later rows shift up and take new ids.
        return position;
    }

    /**
     * sliderItem and sliderCache always point at the slider item and view holder from the most
     * recent getView call for a type 0 row. index is the slide the timer shows next. All three are
     * read by runnable_mp.
     */
    private HomeworkItem sliderItem = null;
    private ViewCache0 sliderCache = null;
    /**
     * index is kept across rebinds. When a new slider item has fewer slides, the wrap check in
     * runnable_mp brings it back into range: with index 4 and 3 slides, index++ gives 5, which is
     * at least 3, so it resets to 0.
     */
    private int index = 0;

    /**
     * Auto-advance for the slider. The loop ends once the slider row has left the window (screen
     * closed, or the list given another adapter), so it no longer holds the activity; the next
     * bind of the row starts it again. Otherwise the next run is posted before any early return,
     * so the loop keeps ticking every 4000 ms even while there is no slider item or no pages.
     * With 3 slides the index goes 1, 2, 0, 1 and so on.
     */
    Runnable runnable_mp = new Runnable() {
        @Override
        public void run() {
            // A null sliderCache or vp skips this exit, so with no slider row ever bound the loop
            // keeps posting without stopping.
            if (sliderCache != null && sliderCache.vp != null && !sliderCache.vp.isAttachedToWindow()) {
                sliderStarted = false;
                return;
            }
            handler_mp.postDelayed(runnable_mp, 4000);
            if (sliderItem == null)
                return;
            if (sliderItem.slider_list.size() <= 0)
                return;
            index++;
            if (index >= sliderItem.slider_list.size())
                index = 0;
            // index has already advanced by this point, so when the pager is missing the count
            // moves on without any visible change.
            if (sliderCache == null || sliderCache.vp == null)
                return;
            // Moving the pager fires onPageSelected on the listener set during inflation, and that
            // listener moves the indicator dot to match.
            sliderCache.vp.setCurrentItem(index);// 循环播放
        }
    };
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter. The
     * adapter must therefore be created on the UI thread, and runnable_mp then runs there and may
     * touch views.
     */
    Handler handler_mp = new Handler();

    /**
     * Set while this adapter's timer is posted. Each adapter runs its own timer.
     */
    private boolean sliderStarted = false;

    /**
     * Starts the auto-advance loop unless it is already running. Calling it on every bind is
     * harmless.
     */
    private void init_mp() {
        if (!sliderStarted) {
            // The first tick comes 4000 ms after the first bind that has slides, not at once.
            handler_mp.postDelayed(runnable_mp, 4000);
            sliderStarted = true;
        }
    }

    /**
     * Holder for the slider row. sliderCache is replaced by the holder of whichever slider row was
     * bound last.
     */
    static class ViewCache0 {
        /**
         * The banner pager. Its size is set from the screen width when the row is inflated.
         */
        ViewPager vp;
    }

    /**
     * Holder for a submission row. It is filled once with findViewById when the row is inflated
     * and reused through the view tag on every rebind.
     */
    static class ViewCache1 {
        QiniuImageView iv_photo;
        TextView tv_nickname;
        TextView tv_date;
        TextView tv_info;
        TextView tv_count;
        TextView tv_hide;
        TextView tv_type;
        TextView tv_remark;
        RelativeLayout rl_homework;
        RelativeLayout rl_remark;
        RelativeLayout rl_answer;
        QiniuImageView iv_homework;
        QiniuImageView iv_answer;
        ImageView iv_bofang;
        ImageButton btn_share;
        ImageButton btn_msg;
        ImageButton btn_delete;
        ImageButton btn_star1;
        ImageButton btn_star2;
        ImageButton btn_star3;
        ImageButton btn_star4;
        ImageButton btn_star5;

    }

    /**
     * The indicator dots and the current dot index are adapter fields, not holder fields. They are
     * rebuilt only when a slider row is inflated, and the page listener reads them when it fires.
     */
    private ImageView[] dots_albums;
    private int currentIndex_albums;
    /**
     * views and vpAdapter are replaced on every bind of a slider row that has slides.
     */
    private List<View> views;
    private ViewPagerAdapter vpAdapter;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HomeworkItem item = list.get(position);
        // For a type 1 row vc must be non-null before the bind switch; type 0 rows never touch it.
        final int type = getItemViewType(position);

        ViewCache1 vc = null;

        if (convertView == null) {
            switch (type) {
                case 0:
                    // A new holder replaces sliderCache, so the timer drives whichever slider row
                    // was inflated last.
                    sliderCache = new ViewCache0();
                    convertView = listContainer.inflate(R.layout.listview_item_slider, null);
                    sliderCache.vp = (ViewPager) convertView.findViewById(R.id.vp);

                    ViewGroup.LayoutParams lp = sliderCache.vp.getLayoutParams();
                    DisplayMetrics dm = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;
                    // The pager height keeps a 1024:396 proportion to the screen width.
                    // Multiplying before dividing keeps integer precision: a width of 1080 gives
                    // 1080*396/1024 = 427680/1024 = 417.
                    int height = width * 396 / 1024;
                    lp.width = width;
                    lp.height = height;
                    sliderCache.vp.setLayoutParams(lp);

                    LinearLayout ll_albums = (LinearLayout) convertView.findViewById(R.id.ll_albums);
                    // Dots are counted from the slide list at inflation time only. A recycled
                    // slider row keeps this count even if a later item has more or fewer slides.
                    dots_albums = new ImageView[item.slider_list.size()];
                    for (int i = 0; i < item.slider_list.size(); i++) {
                        ImageView dot = new ImageView(context);
                        dot.setBackgroundResource(R.drawable.dot3);
                        ll_albums.addView(dot);
                        // getChildAt(i) returns the dot just added only while ll_albums had no
                        // children before the loop.
                        dots_albums[i] = (ImageView) ll_albums.getChildAt(i);
                        // An enabled dot marks a slide that is not showing, and the current
                        // slide's dot is the one disabled. How the two states look is left to the
                        // dot3 drawable.
                        dots_albums[i].setEnabled(true);
                        dots_albums[i].setTag(Integer.valueOf(i));
                    }
                    currentIndex_albums = 0;
                    // With an empty slide list the array has length 0, and this guard avoids
                    // indexing dots_albums[0].
                    if (dots_albums.length > 0)
                        dots_albums[currentIndex_albums].setEnabled(false);

                    // One slide needs no indicator, so the strip is hidden. With zero slides it
                    // stays visible but holds no dots.
                    if (item.slider_list.size() == 1)
                        ll_albums.setVisibility(View.GONE);
                    else
                        ll_albums.setVisibility(View.VISIBLE);

                    sliderCache.vp.setOnPageChangeListener(new OnPageChangeListener() {
                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // 切换指示点. A page past the dots (the slide list grew on a
                            // recycled row) has no dot to mark.
                            if (position >= 0 && position < dots_albums.length
                                    && currentIndex_albums != position) {
                                // The new dot is disabled before the old one is re-enabled, and
                                // only then does currentIndex_albums move. Reversing the last step
                                // would re-enable the wrong dot.
                                dots_albums[position].setEnabled(false);
                                dots_albums[currentIndex_albums].setEnabled(true);
                                currentIndex_albums = position;
                            }
                        }
                    });

                    // The tag carries the holder to later getView calls that receive this row as
                    // convertView.
                    convertView.setTag(sliderCache);
                    break;
                case 1:
                    vc = new ViewCache1();

                    // The teacher row layout is inflated once per row view, and every child view
                    // the bind step uses is looked up here and stored in vc.
                    convertView = listContainer.inflate(R.layout.homework_teacher, null);
                    vc.iv_photo = (QiniuImageView) convertView.findViewById(R.id.iv_photo);
                    vc.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
                    vc.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                    vc.tv_hide = (TextView) convertView.findViewById(R.id.tv_hide);
                    vc.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
                    vc.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
                    vc.iv_homework = (QiniuImageView) convertView
                            .findViewById(R.id.iv_homework);
                    vc.iv_answer = (QiniuImageView) convertView
                            .findViewById(R.id.iv_answer);
                    vc.iv_bofang = (ImageView) convertView
                            .findViewById(R.id.iv_bofang);
                    vc.btn_share = (ImageButton) convertView.findViewById(R.id.btn_share);
                    vc.btn_msg = (ImageButton) convertView.findViewById(R.id.btn_msg);
                    vc.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);
                    vc.rl_homework = (RelativeLayout) convertView.findViewById(R.id.rl_homework);
                    vc.rl_remark = (RelativeLayout) convertView.findViewById(R.id.rl_remark);
                    vc.rl_answer = (RelativeLayout) convertView.findViewById(R.id.rl_answer);
                    vc.btn_star1 = (ImageButton) convertView.findViewById(R.id.btn_star1);
                    vc.btn_star2 = (ImageButton) convertView.findViewById(R.id.btn_star2);
                    vc.btn_star3 = (ImageButton) convertView.findViewById(R.id.btn_star3);
                    vc.btn_star4 = (ImageButton) convertView.findViewById(R.id.btn_star4);
                    vc.btn_star5 = (ImageButton) convertView.findViewById(R.id.btn_star5);
                    vc.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
                    vc.tv_info = (TextView) convertView.findViewById(R.id.tv_info);

                    convertView.setTag(vc);
                    break;
            }
        } else {
            // ListView only passes back a convertView of the same view type, so the tag cast
            // matches the holder made for that type.
            switch (type) {
                case 0:
                    sliderCache = (ViewCache0) convertView.getTag();
                    break;
                case 1:
                    vc = (ViewCache1) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 0:
                // Pages are rebuilt from the item on every bind of the slider row. sliderItem is
                // updated so the timer wraps at this item's slide count.
                if (item.slider_list.size() > 0) {
                    // sliderItem changes only when the item has slides. An item with an empty list
                    // leaves the earlier sliderItem and pager pages in place.
                    sliderItem = item;
                    views = new ArrayList<View>();
                    views.clear();
                    LayoutInflater li = LayoutInflater.from(context);

                    // Each slide gets its own page view. The click handler captures that page's
                    // SliderItem si, so every page opens its own link.
                    for (final SliderItem si : item.slider_list) {
                        RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.vp_slider,
                                null);
                        rl.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A null or empty web_url only shows a toast and starts no
                                // activity.
                                if (si.web_url == null || si.web_url.length() < 1) {
                                    Toast.makeText(context, "网址为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (!si.web_url.startsWith("http")) {
                                    Toast.makeText(context, "网址不是以http开头",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // ViewWebActivity receives the link in the "web_url" extra.
                                Intent i = new Intent(context, ViewWebActivity.class);
                                i.putExtra("web_url", si.web_url);
                                context.startActivity(i);
                            }
                        });

                        QiniuImageView iv_photo = (QiniuImageView) rl
                                .findViewById(R.id.iv_photo);
                        iv_photo.setImageUrl(si.img_url);
                        views.add(rl);
                    }

                    // A fresh ViewPagerAdapter replaces the pages from any earlier bind of this
                    // row.
                    vpAdapter = new ViewPagerAdapter(views);
                    sliderCache.vp.setAdapter(vpAdapter);

                    // The timer starts only after the pager has pages. Repeated binds do not stack
                    // extra loops, because init_mp checks sliderStarted.
                    init_mp();
                }
                break;
            case 1:
                // Recycled rows keep old text, so tv_info is cleared before anything else is
                // bound.
                vc.tv_info.setText("");

                // All five stars are hidden first so a recycled row does not keep extra stars. A
                // row last bound with star 4 and now bound with star 2 shows only stars 1 and 2.
                vc.btn_star1.setVisibility(View.GONE);
                vc.btn_star2.setVisibility(View.GONE);
                vc.btn_star3.setVisibility(View.GONE);
                vc.btn_star4.setVisibility(View.GONE);
                vc.btn_star5.setVisibility(View.GONE);
                // star 0 shows one empty star, and 1 to 5 show that many filled stars. Any other
                // value leaves all five hidden.
                if (item.star == 0) {
                    vc.btn_star1.setBackgroundResource(R.drawable.star_no);
                    vc.btn_star1.setVisibility(View.VISIBLE);
                } else if (item.star == 1) {
                    vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star1.setVisibility(View.VISIBLE);
                } else if (item.star == 2) {
                    vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star1.setVisibility(View.VISIBLE);
                    vc.btn_star2.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star2.setVisibility(View.VISIBLE);
                } else if (item.star == 3) {
                    vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star1.setVisibility(View.VISIBLE);
                    vc.btn_star2.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star2.setVisibility(View.VISIBLE);
                    vc.btn_star3.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star3.setVisibility(View.VISIBLE);
                } else if (item.star == 4) {
                    vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star1.setVisibility(View.VISIBLE);
                    vc.btn_star2.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star2.setVisibility(View.VISIBLE);
                    vc.btn_star3.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star3.setVisibility(View.VISIBLE);
                    vc.btn_star4.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star4.setVisibility(View.VISIBLE);
                } else if (item.star == 5) {
                    vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star1.setVisibility(View.VISIBLE);
                    vc.btn_star2.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star2.setVisibility(View.VISIBLE);
                    vc.btn_star3.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star3.setVisibility(View.VISIBLE);
                    vc.btn_star4.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star4.setVisibility(View.VISIBLE);
                    vc.btn_star5.setBackgroundResource(R.drawable.star_yes);
                    vc.btn_star5.setVisibility(View.VISIBLE);
                }

                // Only the first star opens the rating dialog. The listener is reset on each bind
                // so it captures this row's item rather than the row's earlier one.
                vc.btn_star1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        star(item.id);
                    }
                });

                String str_photo = item.student.photo;
                if (str_photo.endsWith("0") && str_photo.startsWith("http://wx"))
                    str_photo = str_photo.substring(0, str_photo.length() - 1) + "96";
                vc.iv_photo.setImageUrl(str_photo);
                vc.tv_nickname.setText(item.student.nickname);
                // compareTo(...) == 0 tests string equality, so h_type must be non-null. The
                // "练习记录" type hides the homework block, and every other type shows it.
                if (item.h_type.compareTo("练习记录") == 0) {
                    vc.tv_date.setText(item.create_date + " 练习记录");
                    vc.rl_homework.setVisibility(View.GONE);
                } else {
                    vc.tv_date.setText(item.create_date + " 课程作业");
                    vc.rl_homework.setVisibility(View.VISIBLE);
                }
                vc.iv_homework.setVisibility(View.VISIBLE);
                // The placeholder drawable is set first, so an item without an image does not keep
                // a recycled row's picture.
                vc.iv_homework.setImageResource(R.drawable.zhinengerji2);
                // An img_url of 10 characters or fewer, including "", counts as absent, and the
                // placeholder stays. Longer URLs get the query suffix appended before loading.
                if (item.img_url.length() > 10)
                    vc.iv_homework.setImageUrl(item.img_url + "?imageView2/2/w/400/h/400");
                vc.tv_type.setText(item.h_type);
                // remark must be non-null. An empty remark hides its block, but tv_remark is still
                // set so recycled text is replaced.
                if (item.remark.length() == 0) {
                    vc.rl_remark.setVisibility(View.GONE);
                } else {
                    vc.rl_remark.setVisibility(View.VISIBLE);
                }
                vc.tv_remark.setText(item.remark);
                // A video_url of 10 characters or fewer counts as no answer: tv_hide shows, and
                // the play icon and answer image are hidden. Otherwise the answer picture depends
                // on h_type: a fixed drawable for "试唱" and "视唱", or an image URL built from
                // video_url plus a suffix for "弹奏".
                if (item.video_url.length() <= 10) {
                    vc.tv_hide.setVisibility(View.VISIBLE);
                    vc.iv_bofang.setVisibility(View.GONE);
                    vc.iv_answer.setVisibility(View.GONE);
                } else {
                    vc.tv_hide.setVisibility(View.GONE);
                    vc.iv_bofang.setVisibility(View.VISIBLE);
                    vc.iv_answer.setVisibility(View.VISIBLE);
                    if (item.h_type.compareTo("试唱") == 0
                            || item.h_type.compareTo("视唱") == 0) {
                        vc.iv_answer.setImageResource(R.drawable.homework_done);
                    } else if (item.h_type.compareTo("弹奏") == 0) {
                        vc.iv_answer.setImageUrl(item.video_url
                                + "?vframe/jpg/offset/1/w/400/h/400");
                    }
                }

                // The answer block is made visible again first, because a recycled row may have
                // hidden it. It is then hidden for "听奏" and "伴奏", and for "听奏" the homework image
                // becomes the zhinengerji drawable.
                vc.rl_answer.setVisibility(View.VISIBLE);
                if (item.h_type.compareTo("听奏") == 0) {
                    vc.rl_answer.setVisibility(View.GONE);
                    vc.iv_homework.setImageResource(R.drawable.zhinengerji);
                } else if (item.h_type.compareTo("伴奏") == 0) {
                    vc.rl_answer.setVisibility(View.GONE);
                } else if (item.h_type.compareTo("练习记录") == 0) {
                    // For practice records the answer image always comes from video_url plus the
                    // suffix. When the URL is short, iv_answer was already hidden above.
                    vc.iv_answer.setImageUrl(item.video_url
                            + "?vframe/jpg/offset/1/w/400/h/400");
                }
                // This runs after the star display, so "伴奏" rows show no stars at all and give no
                // way to open the rating dialog.
                if (item.h_type.compareTo("伴奏") == 0) {
                    vc.btn_star1.setVisibility(View.GONE);
                    vc.btn_star2.setVisibility(View.GONE);
                    vc.btn_star3.setVisibility(View.GONE);
                    vc.btn_star4.setVisibility(View.GONE);
                    vc.btn_star5.setVisibility(View.GONE);
                }
                // Types prefixed "练耳." judge the answer by answer_audio or answer_img longer than
                // 10 characters, or any answer_text. This block comes after the video_url check,
                // so its visibility settings win for these types.
                if (item.h_type.startsWith("练耳.")) {
                    if (item.answer_audio.length() > 10
                            || item.answer_img.length() > 10
                            || item.answer_text.length() > 0) {
                        vc.tv_info.setText("");
                        vc.tv_hide.setVisibility(View.GONE);
                        vc.iv_bofang.setVisibility(View.VISIBLE);
                    } else {
                        vc.tv_info.setText("");
                        vc.tv_hide.setVisibility(View.VISIBLE);
                        vc.iv_bofang.setVisibility(View.GONE);
                    }
                }

                // Delete asks for confirmation first. On "确定" a worker thread sends
                // teacher_delete_homework with the teacher and homework ids, and the confirm
                // dialog closes at once without waiting for the reply.
                vc.btn_delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("确定要删除该作业吗？");
                        builder.setTitle("提示");
                        builder.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int witch) {
                                        // The request runs off the UI thread. Its result is passed
                                        // to runOnUiThread, because the list and the views may
                                        // only be changed on the UI thread.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
                                                        "teacher_delete_homework",
                                                        StringResult.class.getName());
                                                hi.setParam("teacher_id",
                                                        myApp.tResult.id);
                                                hi.setParam("homework_id", item.id);
                                                final JResult<StringResult> result = hi
                                                        .invoke(false);

                                                ((Activity) context)
                                                        .runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (result.code == 0) {
                                                                    // The row is removed from the list only when the
                                                                    // server returns code 0. Any other code leaves the
                                                                    // list alone and shows result.msg.
                                                                    list.remove(item);
                                                                    notifyDataSetChanged();
                                                                } else
                                                                    Toast.makeText(
                                                                            context,
                                                                            result.msg,
                                                                            Toast.LENGTH_SHORT)
                                                                            .show();
                                                            }
                                                        });
                                            }
                                        }.start();

                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int witch) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });

                vc.btn_share.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Apart from "听奏", a type with a video_url shorter than 10 characters
                        // cannot be shared. An empty URL, for example, only shows a toast.
                        if (item.h_type.compareTo("听奏") != 0
                                && item.video_url.length() < 10) {
                            Toast.makeText(context, "暂无视频，无法分享。", Toast.LENGTH_SHORT).show();
                        } else {
                            // Practice records are shared through initPop, which first fetches a
                            // story id. Every other type goes through initPop_song, which builds
                            // the link at once.
                            if (item.h_type.compareTo("练习记录") == 0) {
                                initPop(item.id, item.video_url);
                            } else {
                                initPop_song(item.id, item.video_url);
                            }

                            // pop is rebuilt by the initPop call just above. It is shown at the
                            // bottom of the window that holds v.
                            if (pop.isShowing()) {
                                pop.dismiss();
                            } else {
                                pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                            }
                        }
                    }
                });

                vc.btn_msg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The discussion screen gets the homework id in the "homework_id" extra.
                        Intent intent = new Intent(context, BbsListTeacherActivity.class);
                        intent.putExtra("homework_id", item.id);
                        ((Activity) context).startActivity(intent);
                    }
                });
                // The count is shown in brackets: a bbs_count of 3 shows as "(3)".
                vc.tv_count.setText("(" + item.bbs_count + ")");

                // Tapping the homework image routes by type. "听奏" plays img_url as audio, "伴奏"
                // opens the lesson by lesson_id, "练耳." types play media_url, and every other type
                // opens the multi-image viewer by homework id. The exact-match checks run before
                // the prefix check.
                vc.iv_homework.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.h_type.compareTo("听奏") == 0) {
                            Intent i = new Intent(context, PlayTingzouActivity.class);
                            i.putExtra("str_audio_url", item.img_url);
                            context.startActivity(i);
                        } else if (item.h_type.compareTo("伴奏") == 0) {
                            Intent i = new Intent(context, ViewLessonActivity.class);
                            i.putExtra("lesson_id", item.lesson_id);
                            context.startActivity(i);
                        } else if (item.h_type.startsWith("练耳.")) {
                            Intent i = new Intent(context, PlayAudioActivity.class);
                            i.putExtra("str_audio_url", item.media_url);
                            i.putExtra("str_img_url", item.img_url);
                            i.putExtra("homework_id", item.id);
                            i.putExtra("title", item.h_type);
                            ((Activity) context).startActivity(i);
                        } else {
                            Intent i = new Intent(context,
                                    ViewMultiImageActivity.class);
                            i.putExtra("homework_id", item.id);
                            context.startActivity(i);
                        }
                    }
                });

                vc.iv_bofang.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For "练耳." types the tap opens the answer view only when an answer exists
                        // by the same test used in binding. Without one the tap does nothing.
                        if (item.h_type.startsWith("练耳.")) {
                            if (item.answer_audio.length() > 10
                                    || item.answer_img.length() > 10
                                    || item.answer_text.length() > 0) {
                                Intent i = new Intent(context, ViewLianer2Activity.class);
                                i.putExtra("homework_id", item.id);
                                ((Activity) context).startActivity(i);
                            }
                        } else if (item.h_type.compareTo("弹奏") == 0) {
                            // video_url goes to any installed app that handles video/mp4. If none
                            // is installed, startActivity throws ActivityNotFoundException.
                            Uri uri = Uri.parse(item.video_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "video/mp4");
                            context.startActivity(intent);
                        } else {
                            // "试唱" and "视唱" play video_url in PlayAudioActivity with the homework
                            // image beside it. Any remaining type falls back to the external video
                            // viewer.
                            if (item.h_type.compareTo("试唱") == 0
                                    || item.h_type.compareTo("视唱") == 0) {
                                Intent i = new Intent(context, PlayAudioActivity.class);
                                i.putExtra("str_audio_url", item.video_url);
                                i.putExtra("str_img_url", item.img_url);
                                i.putExtra("homework_id", item.id);
                                i.putExtra("title", item.h_type);
                                ((Activity) context).startActivity(i);
                            } else {
                                Uri uri = Uri.parse(item.video_url);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "video/mp4");
                                context.startActivity(intent);
                            }
                        }
                    }
                });

                break;
        }

        return convertView;
    }

    /**
     * Opens the rating dialog for one homework id. Star buttons set star from 1 to 5, and OK asks
     * for confirmation before a worker thread sends the rating. On a reply the matching list item
     * is updated and the dialog closes.
     */
    protected void star(final String homework_id) {
        // Resetting to -1 keeps a choice from an earlier dialog from counting as a rating in this
        // one.
        star = -1;

        final AlertDialog dlg_pl = new AlertDialog.Builder(context).create();
        dlg_pl.setCanceledOnTouchOutside(true);
        // The dialog is shown before its window content is replaced with dialog_star. The buttons
        // below are then looked up in that window.
        dlg_pl.show();
        final Window win = dlg_pl.getWindow();
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when it holds no text field; clearing it lets the
        // custom content work with the input method.
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        win.setContentView(R.layout.dialog_star);

        Button btn_ok = (Button) win.findViewById(R.id.btn_ok);

        final ImageButton btn_star1 = (ImageButton) win.findViewById(R.id.btn_star1);
        final ImageButton btn_star2 = (ImageButton) win.findViewById(R.id.btn_star2);
        final ImageButton btn_star3 = (ImageButton) win.findViewById(R.id.btn_star3);
        final ImageButton btn_star4 = (ImageButton) win.findViewById(R.id.btn_star4);
        final ImageButton btn_star5 = (ImageButton) win.findViewById(R.id.btn_star5);

        // Tapping star n fills stars 1 to n, empties the rest and sets star to n. For example,
        // tapping the third star sets star to 3 with the first three filled.
        btn_star1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_star1.setBackgroundResource(R.drawable.star_yes);
                btn_star2.setBackgroundResource(R.drawable.star_no);
                btn_star3.setBackgroundResource(R.drawable.star_no);
                btn_star4.setBackgroundResource(R.drawable.star_no);
                btn_star5.setBackgroundResource(R.drawable.star_no);

                star = 1;
            }
        });
        btn_star2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_star1.setBackgroundResource(R.drawable.star_yes);
                btn_star2.setBackgroundResource(R.drawable.star_yes);
                btn_star3.setBackgroundResource(R.drawable.star_no);
                btn_star4.setBackgroundResource(R.drawable.star_no);
                btn_star5.setBackgroundResource(R.drawable.star_no);

                star = 2;
            }
        });
        btn_star3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_star1.setBackgroundResource(R.drawable.star_yes);
                btn_star2.setBackgroundResource(R.drawable.star_yes);
                btn_star3.setBackgroundResource(R.drawable.star_yes);
                btn_star4.setBackgroundResource(R.drawable.star_no);
                btn_star5.setBackgroundResource(R.drawable.star_no);

                star = 3;
            }
        });
        btn_star4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_star1.setBackgroundResource(R.drawable.star_yes);
                btn_star2.setBackgroundResource(R.drawable.star_yes);
                btn_star3.setBackgroundResource(R.drawable.star_yes);
                btn_star4.setBackgroundResource(R.drawable.star_yes);
                btn_star5.setBackgroundResource(R.drawable.star_no);

                star = 4;
            }
        });
        btn_star5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_star1.setBackgroundResource(R.drawable.star_yes);
                btn_star2.setBackgroundResource(R.drawable.star_yes);
                btn_star3.setBackgroundResource(R.drawable.star_yes);
                btn_star4.setBackgroundResource(R.drawable.star_yes);
                btn_star5.setBackgroundResource(R.drawable.star_yes);

                star = 5;
            }
        });

        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no star has been tapped since this dialog opened, so nothing is sent.
                if (star == -1)
                    Toast.makeText(context, "还没有打分", Toast.LENGTH_SHORT).show();
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("确定要评星吗？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int witch) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
                                                    "teacher_gavestarto_homework",
                                                    StringResult.class.getName());
                                            hi.setParam("teacher_id", myApp.tResult.id);
                                            hi.setParam("homework_id", homework_id);
                                            // star is read on the worker thread when the request
                                            // is built, so a tap after confirming no longer
                                            // changes what is sent.
                                            hi.setParam("star_count", star);
                                            final JResult<StringResult> result = hi
                                                    .invoke(false);

                                            ((Activity) context)
                                                    .runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (result.code == 0) {
                                                                Toast.makeText(
                                                                        context, "评分成功",
                                                                        Toast.LENGTH_SHORT)
                                                                        .show();
                                                                // Slider rows (type 0) are skipped before the id
                                                                // comparison. The first submission whose id matches
                                                                // gets the new star, and the loop stops there.
                                                                for (HomeworkItem item : list) {
                                                                    if (item.type == 0)
                                                                        continue;
                                                                    if (item.id
                                                                            .compareTo(homework_id) == 0) {
                                                                        item.star = star;
                                                                        break;
                                                                    }
                                                                }
                                                                // Redrawing makes the row show the new star count,
                                                                // through the star display in getView.
                                                                notifyDataSetChanged();
                                                            } else
                                                                Toast.makeText(
                                                                        context,
                                                                        result.msg,
                                                                        Toast.LENGTH_SHORT)
                                                                        .show();

                                                            // The rating dialog closes after the reply whether
                                                            // or not it succeeded. A failure only adds a toast
                                                            // with result.msg.
                                                            dlg_pl.dismiss();
                                                        }
                                                    });
                                        }
                                    }.start();

                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int witch) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * The share menu from the last share tap. Each tap replaces it with a new PopupWindow.
     */
    private PopupWindow pop;

    /**
     * Builds a web-page share whose link carries video_url and homework_id as query parameters,
     * with the app launcher icon as its thumbnail. It runs on the calling UI thread because it
     * makes no network request.
     */
    private void wechatShare_song(final int flag, final String homework_id, final String video_url) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://share.example:1088/page/song_play.html?video_url=" + video_url + "&homework_id=" + homework_id;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "钢琴作业评析，兴趣源自练习，随时指导进步快";
        msg.description = "钢琴作业评析，兴趣源自练习，随时指导进步快";
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string is taken from the current time in milliseconds, so each tap gets
        // its own id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // flag 0 sends to a chat (WXSceneSession), and any other value posts to the timeline. The
        // share menu passes 0 from rl0 and 1 from rl1.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
                : SendMessageToWX.Req.WXSceneTimeline;

        myApp.wx_api.sendReq(req);
    }

    /**
     * The whole share runs on a worker thread. It first fetches a random story id, then builds the
     * practice link, then downloads a frame image for the thumbnail, and then hands the request to
     * wx_api.
     */
    private void wechatShare(final int flag, final String homework_id, final String video_url) {
        new Thread() {
            @Override
            public void run() {
                HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
                        "story_get_randomid",
                        StringResult.class.getName());
                // The reply must carry an item. Its absence is the only case handled before the
                // link is built.
                final JResult<StringResult> result = hi.invoke(false);
                // With no story id (the request failed or brought none) nothing is shared.
                if (result.item == null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                WXWebpageObject webpage = new WXWebpageObject();
                // Its result string becomes the storyId in the shared link.
                webpage.webpageUrl = "http://share.example:1088/page/practice.html?video_url=" + video_url + "&storyId=" + result.item.result;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "练琴得豆豆，换奖品，还有精彩的音乐小故事！";
                msg.description = "练琴得豆豆，换奖品，还有精彩的音乐小故事！";
                // If the URL is malformed or the download fails, is stays null. decodeStream then
                // returns null and the message goes without a thumbnail.
                InputStream is = null;
                try {
                    URL url = new URL(video_url + "?vframe/jpg/offset/1/w/400/h/400");
                    is = url.openStream();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Bitmap thumb = BitmapFactory.decodeStream(is);
                if (thumb != null)
                    msg.setThumbImage(thumb);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline;
                myApp.wx_api.sendReq(req);
            }
        }.start();
    }

    /**
     * Builds a full-width share menu with three rows: rl0 shares to a chat, rl1 to the timeline,
     * and rl_cancel only closes the menu. Both share rows close the menu before calling
     * wechatShare_song.
     */
    private void initPop_song(final String homework_id, final String video_url) {
        View view = LayoutInflater.from(context).inflate(R.layout.share_menu, null);
        pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
        // Giving the PopupWindow a background, even an empty BitmapDrawable, is what lets outside
        // touches and the back key dismiss it on older Android versions.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        // A focusable popup takes key events, so back closes it before reaching the activity.
        pop.setFocusable(true);

        pop.setAnimationStyle(R.style.popwin_anim_style);
        RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
        RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
        RelativeLayout rl_cancel = (RelativeLayout) view.findViewById(R.id.rl_cancel);
        rl_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing())
                    pop.dismiss();
            }
        });

        rl0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing())
                    pop.dismiss();
                wechatShare_song(0, homework_id, video_url);
            }
        });
        rl1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing())
                    pop.dismiss();
                wechatShare_song(1, homework_id, video_url);
            }
        });
    }

    /**
     * Same menu and flags as initPop_song, but both share rows call wechatShare, which fetches a
     * story id before it shares.
     */
    private void initPop(final String homework_id, final String video_url) {
        View view = LayoutInflater.from(context).inflate(R.layout.share_menu, null);
        pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        pop.setAnimationStyle(R.style.popwin_anim_style);
        RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
        RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
        RelativeLayout rl_cancel = (RelativeLayout) view.findViewById(R.id.rl_cancel);
        rl_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing())
                    pop.dismiss();
            }
        });

        rl0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing())
                    pop.dismiss();
                wechatShare(0, homework_id, video_url);
            }
        });
        rl1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing())
                    pop.dismiss();
                wechatShare(1, homework_id, video_url);
            }
        });
    }

    /**
     * The rating picked in the open dialog: -1 until a star is tapped, then 1 to 5. Star buttons
     * write it, and the confirm thread and the reply handler read it.
     */
    private int star;
}
