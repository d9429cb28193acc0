/*
 * Shows a swipeable series of tip images, given as drawable resource ids in the "TIP_IMAGE_LIST"
 * extra, and closes at once if the list is missing or empty. The action bar gets a custom view
 * with one indicator dot per image and a button that finishes the activity. GuidePageAdapter
 * inflates one page per image. GuidePageChangeListener highlights the dot at the selected index
 * and shows the button only on the last page. Both rely on mTipViewList holding exactly one dot
 * per image, in page order.
 */
package com.zenvetia.worldpenscan.utility;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.worldpenscan.R;

import java.util.ArrayList;

public class TipActivityV110 extends Activity {

    /**
     * Tag for log output
     */
    private static final String TAG = "TipActivityV110";

    /**
     * Debug flag for log output
     */
    private static final boolean DEBUG = false;

    /**
     * Drawable resource ids, one per page, in page order.
     */
    private ArrayList<Integer> mTipImageList;

    /**
     * Indicator dots; index i belongs to page i.
     */
    private ArrayList<View> mTipViewList;
    private ActionBar mActionBar;
    /**
     * Finishing button in the action bar, hidden until the last page is selected.
     */
    private LinearLayout mDownLL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_main);
        Intent intent = getIntent();
        mTipImageList = intent.getIntegerArrayListExtra("TIP_IMAGE_LIST");
        if (mTipImageList == null || mTipImageList.size() == 0) {
            finish();
            return;
        }

        // The list must exist before setActionbar(), which fills it with the dots.
        mTipViewList = new ArrayList<View>();
        setActionbar();
        ViewPager viewpager = (ViewPager) findViewById(R.id.tip_main_frame);
        viewpager.setAdapter(new GuidePageAdapter(mTipImageList));
        viewpager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    private void setActionbar() {
        mActionBar = getActionBar();
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout titleView =
            (LinearLayout) inflater.inflate(R.layout.tip_actionbar_layout,
                null);
        ViewGroup dotLL =
            (ViewGroup) titleView.findViewById(R.id.tip_main_indicator);

        for (int i = 0; i < mTipImageList.size(); i++) {
            ImageView imageView = new ImageView(this);
            // Layout parameters are in pixels, so each dot is 20 by 20 pixels whatever the screen
            // density.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));// 设置图片宽高
            imageView.setPadding(0, 0, 0, 0);
            // The first dot starts focused to match the pager's initial page 0.
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                imageView.setBackgroundResource(R.drawable.page_indicator);
            }
            mTipViewList.add(imageView);
            dotLL.addView(imageView);
        }

        mDownLL =
            (LinearLayout) titleView.findViewById(R.id.linearlayout_tip_down);
        mDownLL.setVisibility(LinearLayout.GONE);
        mDownLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without an action bar the dots and button are still created but never shown.
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(titleView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    class GuidePageAdapter extends PagerAdapter {

        private View[] mViewList;
        private ArrayList<Integer> mImageList;

        /**
         * Allocates one view slot per image, so that destroyItem can remove exactly the view
         * created for a position.
         */
        public GuidePageAdapter(ArrayList<Integer> aImageList) {
            mImageList = aImageList;
            mViewList = new View[aImageList.size()];
        }

        /**
         * 返回页卡的数量
         */
        public int getCount() {
            return mImageList.size();
        }

        /**
         * view 是否和 object 相同
         */
        public boolean isViewFromObject(View view, Object object) {
            // Page objects are the views themselves, as instantiateItem returns them, so identity
            // is the test.
            return view == object;
        }

        public int getItemPosition(Object object) {
            // Delegates to the default, which reports positions as unchanged, so existing pages
            // are not rebuilt on a data-set change.
            return super.getItemPosition(object);
        }

        /**
         * 销毁 position 位置的页卡
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList[position]);
        }

        /**
         * 创建 position 位置的页卡
         *
         * @return the page view
         */
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getLayoutInflater().inflate(R.layout.tip_page, null);
            ImageView imageView =
                (ImageView) v.findViewById(R.id.tip_page_image);
            // Reads the id from the activity's mTipImageList, the same list passed to this
            // adapter's constructor in onCreate.
            imageView.setBackgroundResource(mTipImageList.get(position));
            mViewList[position] = v;
            container.addView(mViewList[position]);

            return mViewList[position];
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        public Parcelable saveState() {
            // Null means the pager saves no adapter state.
            return null;
        }

        // 开始更新
        public void startUpdate(ViewGroup container) {
        }

        // 更新结束
        public void finishUpdate(ViewGroup container) {
        }
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The button shows only on the last page; with three images it appears on page 2 and
            // is hidden on pages 0 and 1.
            if (position == mTipViewList.size() - 1) {
                mDownLL.setVisibility(LinearLayout.VISIBLE);
            } else {
                mDownLL.setVisibility(LinearLayout.GONE);
            }

            for (int i = 0; i < mTipViewList.size(); i++) {
                if (position == i) {
                    mTipViewList.get(i).setBackgroundResource(R.drawable.page_indicator_focused);
                } else {
                    mTipViewList.get(i).setBackgroundResource(R.drawable.page_indicator);
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only asks the VM to collect garbage; the VM may ignore the request.
        System.gc();
    }

    /**
     * Method for log
     *
     * @param msg Message
     */
    private static void log(String msg) {
        // With DEBUG set to false here, nothing is logged.
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

}
