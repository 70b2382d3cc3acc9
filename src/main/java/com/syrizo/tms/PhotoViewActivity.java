/*
 * Shows the bitmaps held in the shared ImageHolder.imageList as full-screen pages in a pager,
 * starting at the index passed in the intent extra ID. The location field follows the selected
 * page, and the delete button removes that index from both the shared list and the page views.
 * Every exit through the done button, back or the last deletion sets RESULT_OK.
 */
package com.syrizo.tms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syrizo.module.photo.ImageHolder;
import com.syrizo.module.photo.PhotoView;
import com.syrizo.module.photo.ViewPagerFixed;

import java.util.ArrayList;

public class PhotoViewActivity extends Activity {
    private Button send_bt, del_bt;
    private Context mContext;
    private MyPageAdapter adapter;
    private ViewPagerFixed pager;
    private int location = 0;

    /**
     * Stays null when imageList is empty, in which case the adapter reports zero pages.
     */
    private ArrayList<View> listViews = null;

    private String strFinish = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view);
        mContext = PhotoViewActivity.this;
        strFinish = getResources().getString(R.string.finish);

        send_bt = findViewById(R.id.send_button);
        del_bt = findViewById(R.id.gallery_del);
        send_bt.setOnClickListener(new GallerySendListener());
        del_bt.setOnClickListener(new DelListener());

        Intent intent = this.getIntent();

        // Called before the pager is set up; the done button is enabled only when imageList holds
        // at least one image.
        isShowOkBt();//设置按钮状态

        pager = findViewById(R.id.gallery01);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The page index that DelListener removes; it changes only when this callback
                // fires.
                location = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        for(int i=0;i<ImageHolder.imageList.size();i++)
        {
            initListViews(ImageHolder.imageList.get(i).getBitmap());
        }

        // The adapter caches the size of this list, so any later change must go through
        // setListViews.
        adapter = new MyPageAdapter(listViews);
        pager.setAdapter(adapter);
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_10_dip));
        // Defaults to the first page when the intent carries no ID.
        int id = intent.getIntExtra("ID", 0);
        pager.setCurrentItem(id);
    }

    private void initListViews(Bitmap bm) {
        if (listViews == null)
            listViews = new ArrayList<View>();
        PhotoView img = new PhotoView(this);
        img.setBackgroundColor(Color.BLACK);
        img.setImageBitmap(bm);
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listViews.add(img);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        this.finish();
    }

    private class DelListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Deleting the last image, or any with none shown, empties the shared list, sends a
            // broadcast so other screens can refresh, and closes the viewer.
            if (listViews == null || listViews.size() == 1) {
                ImageHolder.imageList.clear();
                send_bt.setText(strFinish);
                Intent intent = new Intent("data.broadcast.action");
                sendBroadcast(intent);
                PhotoViewActivity.this.setResult(RESULT_OK);
                finish();
            } else {
                // The same index is removed from imageList and from listViews, which keeps the two
                // lists aligned page for page.
                ImageHolder.imageList.remove(location);
                pager.removeAllViews();
                listViews.remove(location);
                adapter.setListViews(listViews);
                send_bt.setText(strFinish);
                // getItemPosition returns POSITION_NONE, so this call makes the pager rebuild
                // every page from the shortened list.
                adapter.notifyDataSetChanged();
            }
        }
    }

    // 完成按钮的监听
    private class GallerySendListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PhotoViewActivity.this.setResult(RESULT_OK);
            PhotoViewActivity.this.finish();
        }
    }

    /**
     * When the list is empty, the button is greyed, marked not pressed and made unclickable.
     */
    public void isShowOkBt() {
        if (ImageHolder.imageList.size() > 0) {
            send_bt.setText(strFinish);
            send_bt.setPressed(true);
            send_bt.setClickable(true);
            send_bt.setTextColor(Color.WHITE);
        } else {
            send_bt.setPressed(false);
            send_bt.setClickable(false);
            send_bt.setTextColor(Color.parseColor("#E1E0DE"));
        }
    }

    static class MyPageAdapter extends PagerAdapter {
        private ArrayList<View> listViews;

        /**
         * Copied from the list in the constructor and in setListViews; getCount reports this
         * value, not the current list length.
         */
        private int size;

        public MyPageAdapter(ArrayList<View> listViews) {
            this.listViews = listViews;
            size = listViews == null ? 0 : listViews.size();
        }

        public void setListViews(ArrayList<View> listViews) {
            this.listViews = listViews;
            size = listViews == null ? 0 : listViews.size();
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPagerFixed) container).removeView(listViews.get(position % size));

        }

        @Override
        public Object instantiateItem(View container, int position) {
            try {
                ((ViewPagerFixed) container).addView(listViews.get(position % size), 0);
            } catch (Exception ex) {
            }
            return listViews.get(position % size);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
