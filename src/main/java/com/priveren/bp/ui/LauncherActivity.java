/*
 * Runs the first-launch guide: a ViewPager holding two step fragments and a profile form, a row of
 * dot indicators, and a next button. Each tap on the button moves one page forward until the last
 * page. There the tap checks the form's required fields, stores the user as selected, marks the
 * app as no longer on its first run, and opens the main screen. The page-change listener keeps the
 * dots and the button label in step with the page shown. The length of the dot array marks the
 * last page, so PageCount must match the number of fragments in initData.
 */
package com.priveren.bp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.fragment.FragmentStep1;
import com.priveren.bp.fragment.FragmentStep2;
import com.priveren.bp.fragment.ProfileFragment;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.utils.Common;
import com.priveren.bp.utils.MessageBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LauncherActivity extends FragmentActivity{

	/**
	 * Number of dots; it must equal the number of fragments added in initData, because the button
	 * treats index PageCount - 1 as the form page.
	 */
	private final int PageCount = 3;
	// 底部小点的图片
    private ImageView[] imageViews;

    // 放置小点的ViewGroup
    private ViewGroup group;

    // 引导页的ViewPager
    private ViewPager viewPager;

    // 将小图片设置到ImageView数组中，然后动态添加到底部的線性布局中，java中小圆点所在的容器
    private ImageView imageView;
    
    private FragmentStep1 mFragmentStep1;
    private FragmentStep2 mFragmentStep2;
    private ProfileFragment mProfileFragment;

    private TextView tv_next;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.instructions_layout);
    	
    	viewPager = findViewById(R.id.guidePages);
    	
        // initData needs viewPager to be found first, because it sets the adapter on it.
        initData();
        InitNextBtn();

        group = findViewById(R.id.viewGroup);
        
        // 创建imageviews数组，大小是要显示的图片的数量
        imageViews = new ImageView[PageCount];

        LinearLayout.LayoutParams defaultParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);  

        // Gives each dot a ten-pixel left gap; addView applies this one params object to every
        // dot.
        defaultParam.setMargins(10, 0, 0, 0);  
        
        for (int i = 0; i < PageCount; i++) {
            // 創建一个ImageView，并设置宽高。将该对象放入到数组中
            imageView = new ImageView(this);

            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        			ViewGroup.LayoutParams.WRAP_CONTENT));
            imageViews[i] = imageView;

            // 初始值, 默认第一个图片被选中
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }


            // 将imageView对象添加到ViewGroup中
            group.addView(imageViews[i], defaultParam);
        }

        // Runs the setup again, which replaces the three fragments and the adapter made by the
        // first call; the fragment fields now point at this second set.
        initData();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
		mFragmentStep1 = null;
		mFragmentStep2 = null;
		mProfileFragment = null;
    }
    
    void InitNextBtn() {
		tv_next = findViewById(R.id.tv_next);
		if (tv_next != null) {
			tv_next.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// On the last page, which is the form page, the required fields are checked in
					// a fixed order, and only the first missing one is reported.
					if(viewPager.getCurrentItem()==imageViews.length-1)
					{
						Map<String, Boolean> check_map = mProfileFragment.getCheckMap();
						if (!check_map.get("User_Name")) {
							MessageBox.show(LauncherActivity.this, R.string.user_info_need_input_user_name);
							return;
						}
						if (!check_map.get("User_Sex")) {
							MessageBox.show(LauncherActivity.this, R.string.user_info_need_choose_user_sex);
							return;
						}
						if (!check_map.get("User_Height")) {
							MessageBox.show(LauncherActivity.this, R.string.user_info_need_choose_user_height);
							return;
						}
						if (!check_map.get("User_Weight")) {
							MessageBox.show(LauncherActivity.this, R.string.user_info_need_choose_user_weight);
							return;
						}
						// If the form returns a null user, the guide stays open and shows no
						// message.
						UserInfo userinfo = mProfileFragment.getUserinfo();
						if(userinfo != null)
						{
							if (!check_map.get("User_Birthday")) {
								// Birthday is optional; when it is unset, a fixed default date is
								// filled in.
								userinfo.Birthday = "1950-01-01";
							}
							// Selected is set to 1 before AddUser, so the stored record already
							// carries it.
							userinfo.Selected = 1;
							AppContext.getInstance().getUserManage().AddUser(userinfo);
							Common.setIsNotFirstRunApp(getApplicationContext());
							Intent intent = new Intent(LauncherActivity.this,MainFragmentActivity.class);
							startActivity(intent);
							finish();
						}
					}
					else
					{
						// When this is not the last page, the pager scrolls to the next page with
						// animation; the listener then updates the dots and the label.
						viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
					}
				}
			});
		}
	}
    public void initData() {
        List<Fragment> list = new ArrayList<Fragment>();
        
        mFragmentStep1 = new FragmentStep1();
        mFragmentStep2 = new FragmentStep2();
        mProfileFragment = new ProfileFragment();
        list.add(mFragmentStep1);
        list.add(mFragmentStep2);
        list.add(mProfileFragment);
        viewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), list));
        // 设置监听，主要是设置底部小点的选中效果
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    // 指引页面更改事件监听器
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // For example, with three pages and position 2, each pass marks dot 2 as focused, dots
            // 0 and 1 end up unfocused, and the button reads done.
            for (int i = 0; i < imageViews.length; i++) {
            	// 更改图片
            	imageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);
                if (position != i) {
                	// 更改图片
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                }
                // 当前页面为最后一页，按钮显示完成
                if (position == imageViews.length - 1) {
                	if (tv_next != null) {
        				tv_next.setText(R.string.step_page_foot_done);
        			}
                } else { // 当前页面不是最后一页，按钮显示下一步
                	if (tv_next != null) {
        				tv_next.setText(R.string.step_page_foot_next);
        			}
                }
            }
        }
    }

    class MyFragmentAdapter extends FragmentPagerAdapter {

        List<Fragment> list;

        public MyFragmentAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the list entry at that index; the pager asks for it only when no fragment is
            // already attached for that position.
            return list.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated the pager shows the restored fragment, not the one
            // in the list, so the last page's button must read that one.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof ProfileFragment) {
                mProfileFragment = (ProfileFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count comes from the list, so the dots and the pages stay in step only
            // while both number three.
            return list.size();
        }
    }
}
