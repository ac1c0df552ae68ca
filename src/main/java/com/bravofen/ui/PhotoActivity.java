/*
 * Full-screen pager of images that pinch zooms, swipes between pages and closes on a single tap.
 * The image list arrives as a sticky EventBus event, either one AVFile or a MsgImage with a list
 * and start position. Each sticky event is removed once it is handled. show replaces the pager's
 * list and jumps to the position.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.avos.avoscloud.AVFile;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.PhotoView;
import com.bravofen.model.message.MsgImage;
import com.bravofen.service.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 查看大图: the images come as a sticky AVFile (one image) or MsgImage (a list and the tapped
 * position). Pinch zooms, swipe pages, a tap closes.
 */
@ContentView(R.layout.activity_photo)
public class PhotoActivity extends BaseActivity {
	@ViewInject(R.id.viewPager)
	private ViewPager viewPager;
	/**
	 * Backing list of the pager adapter; show replaces its contents and notifies the adapter.
	 */
	private List<AVFile> images = new ArrayList<>();
	private GestureDetector tapDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ViewUtils.inject(this);
		// onSingleTapConfirmed fires only once a double tap is ruled out, so the second tap of a
		// double tap does not close the screen.
		tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				finish();
				return true;
			}
		});
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so view and key are the same
				// object.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				PhotoView photoView = new PhotoView(PhotoActivity.this);
				photoView.enable();
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				UserService.displayBigImage(images.get(position).getUrl(), photoView);
				return photoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Sticky events are delivered during register, so the pager adapter must exist before this
		// line.
		EventBus.getDefault().register(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the detector before the views, and the result of super is returned,
		// so paging and zoom still get the event.
		tapDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onImage(AVFile file) {
		// Removed so the same images are not shown again by the next PhotoActivity that registers.
		EventBus.getDefault().removeStickyEvent(file);
		show(Collections.singletonList(file), 0);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onImages(MsgImage msg) {
		EventBus.getDefault().removeStickyEvent(msg);
		show(msg.getImages(), msg.getPosition());
	}

	private void show(List<AVFile> files, int position) {
		images.clear();
		images.addAll(files);
		// The adapter is told of the new count first, so setCurrentItem can reach the position.
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.setCurrentItem(position, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
