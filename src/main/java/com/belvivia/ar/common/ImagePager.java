/*
 * Shows a list of items as swipeable pages, with a row of indicator dots at the bottom and
 * optional timed auto-paging. setAdapter wraps the list and a ViewShower in a pager adapter.
 * notifyDataSetChanged then pads the list for infinite mode, starts the auto-page loop, installs
 * the touch listener and builds the dots, so setInfinited and the indicator settings must come
 * before it. In infinite mode the list gains a copy of the last item at the front and of the first
 * item at the end, and onPageSelected jumps from those copies to the real pages. Touch pauses
 * auto-paging and measures the swipe, whose duration then delays that jump.
 */
package com.belvivia.ar.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

public class ImagePager<T> extends RelativeLayout {

	/**
	 * Added full size in initUI, before the indicator row, so the dots are drawn on top of the
	 * pages.
	 */
	private ViewPager viewPager;
	private OnItemClickListener itemClickListener;
	/**
	 * Shared by auto-paging steps and the delayed wrap-around jumps, so onDetachedFromWindow can
	 * cancel both together.
	 */
	private Handler handler;
	/**
	 * 图片切换间隔
	 */
	private int interval = 5000;
	private LinearLayout layoutIndicator;
	/**
	 * 指示器样式集合，0下标为尚未点击的样式，1下标为点击后显示的样式
	 */
	private Drawable[] drawableIndicator;
	/**
	 * 默认的指示器间隔
	 */
	private int indicatorSeparation = 5;
	/**
	 * Width and height of each dot, in pixels.
	 */
	private int indicatorSize = 10;
	/**
	 * 指示器底部边距
	 */
	private int indicatorBottomMargin = 20;

	/**
	 * Holds the ACTION_DOWN timestamp while a touch is in progress, then the delay in milliseconds
	 * used for the wrap-around jump.
	 */
	private long touchMoveTime = 0;
	private boolean isTouchMoved = false;
	private boolean isAutoChange = false;
	/**
	 * When true the adapter pads the list with two copies, so real item i sits at pager index i +
	 * 1.
	 */
	private boolean infinited = true;
	private Context context;
	private static final int MSG_CHANGE_PAGE = 0;

	private OnPageTurningListener onPageTurningListener;

	public ImagePager(Context context) {
		super(context);
		this.context = context;
		initHandler();
		initUI();
	}

	public ImagePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initHandler();
		initUI();
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Created without a looper, so it runs on the thread that constructs the view. Each
		// MSG_CHANGE_PAGE posts one step interval ms later, and each step sends the message again,
		// so paging keeps going while isAutoChange is true.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_CHANGE_PAGE) {
					if (isAutoChange)
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// In finite mode the step past the end returns to 0 without
								// animation; for 3 pages, 2 + 1 = 3 reaches the count and goes to
								// 0. In infinite mode it slides onto the copy, and onPageSelected
								// then jumps to the real page.
								int postion = viewPager.getCurrentItem() + 1;
								if (postion >= viewPager.getAdapter()
										.getCount() && !infinited) {
									postion = 0;
									viewPager.setCurrentItem(postion, false);
								} else {
									viewPager.setCurrentItem(postion, true);
								}
								handler.sendEmptyMessage(MSG_CHANGE_PAGE);
							}
						}, interval);
				}
			}
		};
	}

	private void initUI() {
		// 添加viewpager
		android.view.ViewGroup.LayoutParams params = new LayoutParams(
				ViewPager.LayoutParams.MATCH_PARENT,
				ViewPager.LayoutParams.MATCH_PARENT);
		viewPager = new ViewPager(context);
		addView(viewPager, params);

		// 添加指示器
		android.widget.RelativeLayout.LayoutParams paramsLinear = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsLinear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsLinear.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutIndicator = new LinearLayout(context);
		layoutIndicator.setOrientation(LinearLayout.HORIZONTAL);
		addView(layoutIndicator, paramsLinear);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// In infinite mode, index 0 and count-1 are copies. With [C,A,B,C,A], landing on 0
				// jumps to 3 and landing on 4 jumps to 1, without animation, after touchMoveTime
				// so the swipe can settle. The listener is told the target index straight away.
				if (infinited) {
					if (index == 0 && viewPager != null
							&& viewPager.getAdapter() != null) {
						if (onPageTurningListener != null)
							onPageTurningListener.onPageTurning(viewPager
									.getAdapter().getCount() - 2);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								viewPager.setCurrentItem(viewPager.getAdapter()
										.getCount() - 2, false);
							}
						}, (int) touchMoveTime);

					} else if (viewPager != null
							&& viewPager.getAdapter() != null
							&& index == viewPager.getAdapter().getCount() - 1) {
						if (onPageTurningListener != null)
							onPageTurningListener.onPageTurning(1);

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								viewPager.setCurrentItem(1, false);
							}
						}, (int) touchMoveTime);
					} else {
						if (onPageTurningListener != null)
							onPageTurningListener.onPageTurning(index);
					}
				} else {
					if (onPageTurningListener != null)
						onPageTurningListener.onPageTurning(index);
				}
				// Runs for every selection, including the copies; the later jump selects the real
				// page and updates the dots again.
				updateIndicator(index);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Infinite mode shifts by one, so pager index 1 lights dot 0; a copy index gives -1 or the dot
	 * count, which matches no dot.
	 */
	private void updateIndicator(int index) {
		if (infinited) {
			index -= 1;
		}
		if (drawableIndicator != null) {
			for (int i = 0; i < layoutIndicator.getChildCount(); i++) {
				if (i == index) {
					ImageView img = (ImageView) layoutIndicator.getChildAt(i);
					img.setImageDrawable(drawableIndicator[1]);
				} else {
					ImageView img = (ImageView) layoutIndicator.getChildAt(i);
					img.setImageDrawable(drawableIndicator[0]);
				}
			}
		}
	}

	/**
	 * 设置指示器样式，1为正常样式，2为被点击的样式
	 */
	public void setIndicator(int normalResId, int checkResId) {
		// Index 0 is used for unselected dots and index 1 for the selected dot.
		drawableIndicator = new Drawable[2];
		drawableIndicator[0] = context.getResources().getDrawable(normalResId);
		drawableIndicator[1] = context.getResources().getDrawable(checkResId);
	}

	/**
	 * 设置指示器大小
	 */
	public void setIndicatorSize(int size) {
		indicatorSize = size;
	}

	/**
	 * 设置指示器底部距离
	 */
	public void setIndicatorBottomMargin(int margin) {
		indicatorBottomMargin = margin;
	}

	/**
	 * 设置指示器间隔
	 */
	public void setIndicatorSeparation(int separation) {
		indicatorSeparation = separation;
	}

	/**
	 * 是否可以无限循环切换
	 */
	public void setInfinited(boolean infinited) {
		this.infinited = infinited;
	}

	/**
	 * Read on each step; a pager whose loop has ended starts paging again only at the next
	 * ACTION_UP or notifyDataSetChanged.
	 */
	public void setAutoChangePage(boolean yes) {
		isAutoChange = yes;
	}

	/**
	 * 设置是否自动切换页面和间隔
	 */
	public void setAutoChangePage(boolean yes, int interval) {
		isAutoChange = yes;
		this.interval = interval;
	}

	/**
	 * In infinite mode the last real page is count - 2; for [C,A,B,C,A] that is index 3.
	 */
	public boolean isLastPage() {
		boolean result = false;
		if (viewPager != null && viewPager.getAdapter() != null) {
			if (infinited) {
				if (viewPager.getCurrentItem() == viewPager.getAdapter()
						.getCount() - 2) {
					result = true;
				} else
					result = false;
			} else {
				if (viewPager.getCurrentItem() == viewPager.getAdapter()
						.getCount() - 1)
					result = true;
				else
					result = false;
			}
		}

		return result;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setTouchListener() {
		// Installed again by each notifyDataSetChanged, replacing the previous listener.
		viewPager.setFocusable(true);
		viewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isTouchMoved = false;
					touchMoveTime = System.currentTimeMillis();
					// Pauses auto-paging by dropping queued MSG_CHANGE_PAGE messages while the
					// finger is down.
					handler.removeMessages(MSG_CHANGE_PAGE);

					break;
				case MotionEvent.ACTION_UP:

					// A tap without movement reports the raw pager index, so in infinite mode the
					// first real item reports 1.
					if (isTouchMoved == false && itemClickListener != null) {
						int postion = viewPager.getCurrentItem();

						itemClickListener.onItemClick(postion);
					}

					if (isTouchMoved)
						touchMoveTime = System.currentTimeMillis()
								- touchMoveTime;

					// A tap leaves the ACTION_DOWN timestamp here, which is over 900 and so
					// becomes 400; a 300 ms swipe gives 300, a 1200 ms swipe gives 400.
					if (touchMoveTime >= 900) {
						touchMoveTime = 400;
					}

					isTouchMoved = false;

					if (isAutoChange) // 按下暂停，放开重新启动自动切换图片
						handler.sendEmptyMessage(MSG_CHANGE_PAGE);
					break;
				case MotionEvent.ACTION_MOVE:
					isTouchMoved = true;
					break;
				}
				// Returning false lets the ViewPager still handle the touch for swiping.
				return false;
			}
		});
	}

	/**
	 * One dot per real page, with the first selected; all dots share one LayoutParams.
	 */
	private void requestIndicator() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				indicatorSize, indicatorSize);
		params.leftMargin = indicatorSeparation;
		params.rightMargin = indicatorSeparation;
		params.bottomMargin = indicatorBottomMargin;

		// Read after the adapter has padded the list, so infinite mode subtracts the two copies.
		int pageCount = viewPager.getAdapter().getCount();
		if (infinited)
			pageCount -= 2;
		for (int i = 0; i < pageCount; i++) {
			ImageView indicator = new ImageView(context);
			indicator.setLayoutParams(params);
			if (drawableIndicator != null) {
				if (i == 0) {
					indicator.setImageDrawable(drawableIndicator[1]);
				} else
					indicator.setImageDrawable(drawableIndicator[0]);
			}
			layoutIndicator.addView(indicator);
		}
		layoutIndicator.requestLayout();
	}

	/**
	 * The adapter is notified first, so the padding and the move to index 1 happen before the dots
	 * are counted.
	 */
	public void notifyDataSetChanged() {
		viewPager.getAdapter().notifyDataSetChanged();
		handler.sendEmptyMessage(MSG_CHANGE_PAGE);
		setTouchListener();
		requestIndicator();
	}

	/**
	 * 传递数据集合以及显示方法的定义
	 * 
	 * @param list
	 */
	public void setAdapter(List<T> list, ViewShower shower) {
		// The adapter keeps the caller's list object, so infinite-mode padding adds two elements
		// to that same list.
		viewPager.setAdapter(new ImagePagerAdpter(context, list, shower));
	}

	public class ImagePagerAdpter extends PagerAdapter {
		private ViewShower shower;
		private List<T> objList;

		public ImagePagerAdpter(Context context, List<T> list, ViewShower shower) {
			objList = list;
			this.shower = shower;

		}

		@Override
		public void notifyDataSetChanged() {
			if (infinited) {

				// With [A,B,C] this builds [C,A,B,C,A] and shows index 1; an empty list throws
				// here, and each call pads again.
				T first = objList.get(0);
				objList.add(0, objList.get(objList.size() - 1));

				objList.add(first);
				super.notifyDataSetChanged();
				viewPager.setCurrentItem(1);
			} else
				super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return objList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// Inflates a new page for each position and passes the padded list and position so the
			// shower can pick objList.get(position).
			View imageLayout = View.inflate(context, shower.getLayoutID(), null);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(shower.getImageID());
			shower.setImage(imageView, objList, position);
			view.addView(imageLayout);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object returned by instantiateItem is the inflated view itself.
			return view.equals(object);
		}
	}


	public static abstract class ViewShower<T> {
		/**
		 * 获取每一个page的布局
		 */
		public abstract int getLayoutID();

		/**
		 * 获取页面中显示图片控件的id
		 */
		public abstract int getImageID();

		/**
		 * 设置imageview要显示的内容
		 * @param imageview 图片添加的地方
		 * @param objList 数据集合
		 * @param position 当前图片位置
		 */
		public abstract void setImage(ImageView imageview,List<T> objList,int position);
	}

	public static interface OnItemClickListener {
		public void onItemClick(int currentItem);
	}

	/**
	 * 翻页事件监听
	 * 
	 * infinited为true时，当滑动到最后一张引导页面时，会产生一次currentItem = 1的事件
	 */
	public static interface OnPageTurningListener {
		/**
		 * 如果ImagePager处理无限滚动模式时，当滑动到最后一张时，会产生一次1事件
		 * 在第0个界面不会触发onPageTurning(0);
		 */
		public void onPageTurning(int currentItem);
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * A pager taken off the screen stops paging, so its pending steps no longer hold it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// A null token removes every queued message and posted runnable, including pending
		// wrap-around jumps.
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	public void setOnPageTurningListener(
			OnPageTurningListener onPageTurningListener) {
		this.onPageTurningListener = onPageTurningListener;
	}
}
