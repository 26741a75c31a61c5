/*
 * List that adds a pull-down header for refresh and a footer that triggers loading more when it
 * scrolls into view. onTouchEvent moves refreshState through DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING by changing the header's top padding. The scroll listener
 * tracks the first visible position so that a pull starts only at the top. changeHeadView updates
 * the header text and animation for each state, and two Runnable classes animate the padding after
 * release. The owner calls onRefreshComplete after toRefresh, and onLoadComplete after onLoad, to
 * clear the busy state; setResultSize hides the footer once a page returns fewer than pageSize
 * rows.
 */
package com.mm.supplier.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.supplier.R;

/** 
 * @Description:  下拉刷新，上拉自动加载
 */
public class RefreshListView extends ListView {

	/** 默认刷新比例是3 */
	private static final int RATIO = 3;
	
	/** 是否开启上拉自动加载 */
	private boolean loadEnable = true;
	/** 设置正在加载 */
	private boolean isLoading;
    /** 设置加载数据是否已经全部加载完毕 */
	private boolean isLoadFull;
	
	/** 当前第一个可见item的下标索引 */
	private int firstItemIndex;

	/** 每页数据条数，用于判断是否已全部加载 */
	private int pageSize = 10;

	/** 下拉刷新的状态 */
	private int refreshState;
	/** 正在刷新旋转动画 */
	private Animation animRotate;

	private final static int DONE = 1; // 刷新完毕
	private final static int RELEASE_TO_REFRESH = 2; // 松开刷新
	private final static int PULL_TO_REFRESH = 3; // 下拉可以刷新，或者叫手指在滑动
	private final static int REFRESHING = 4; // 正在刷新

	private View mHeadView; // 头部刷新线性视图
	private View mFootView; // 底部刷新图标视图
	/**
	 * Measured once in init; a top padding of minus this value hides the header completely.
	 */
	private int mHeadViewHeight; // 头部视图高度
	private int mHeadViewWidth; // 头部视图宽度
	private TextView mHeadTip; // head提示信息
	private ImageView mHeadProgress; // head圈圈

	/*onTouchEvent(MotionEvent)中记录下拉状态*/
	private int startY;
	/**
	 * True while the current gesture has a startY recorded at the top of the list; set on DOWN or
	 * on the first MOVE at the top, cleared on UP or CANCEL.
	 */
	private boolean isRecored = false;
	private boolean isBack = false;
	/**
	 * Start paddings for the release animations: lessDisPadding for collapsing the header,
	 * moreDisPadding for settling it at padding 0 while refreshing; both are updated on each move.
	 */
	private int lessDisPadding, moreDisPadding;

	/**
	 * One instance of each animation is kept, so a new one can stop the previous one before it is
	 * posted.
	 */
	private LessPaddingSetRunnable lessPaddingSetRunnable;
	private MorePaddingSetRunnable morePaddingSetRunnable;

	/*下拉刷新接口对象*/
	private OnRefreshListener refreshListener;
	
	private static final String TAG = "下拉刷新，上拉自动加载" ;

	/** 上拉加载接口对象 */
	private OnLoadListener onLoadListener;
	
	
	
	/**
	 * Every constructor delegates to init, so the header and footer exist however the view is
	 * created.
	 */
	public RefreshListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context mContext) {
		mHeadView = View.inflate(mContext, R.layout.refresh_listview_header, null);
		mFootView = View.inflate(mContext, R.layout.refresh_listview_footer, null);

		mHeadTip = (TextView) mHeadView.findViewById(R.id.tv_head_tip);
		mHeadProgress = (ImageView) mHeadView.findViewById(R.id.iv_head_rotation);

		
		// The header has no parent yet, so it is measured by hand; without this its measured
		// height would be 0 and the hiding padding would have no effect.
		measureView(mHeadView);

		mHeadViewHeight = mHeadView.getMeasuredHeight();
		mHeadViewWidth = mHeadView.getMeasuredWidth();
		
		// A negative top padding equal to the height pushes the header fully out of view; pulling
		// raises this value.
		mHeadView.setPadding(0, -mHeadViewHeight, 0, 0);
		mHeadView.invalidate();
		// Header and footer are added as non-selectable items; the header occupies position 0, so
		// firstItemIndex == 0 means the header row is the first visible item.
		addHeaderView(mHeadView, null, false);
		addFooterView(mFootView, null, false);
		// The list registers its own scroll listener; a later setOnScrollListener call would
		// replace it and stop firstItemIndex tracking and auto-loading.
		setOnScrollListener(onScrollListener);

		animRotate = AnimationUtils.loadAnimation(mContext, R.anim.rotate_progress);
		animRotate.setInterpolator(new LinearInterpolator());
		refreshState = DONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 在显示头部时,按下点在ListView上,标记按下坐标
			if (firstItemIndex == 0) {
				isRecored = true;
				startY = (int) ev.getY();
				Log.e(TAG, startY+"");
			}else{
			    Log.e(TAG, "首次触摸时firstItemIndex不为0,不执行下拉刷新");
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isRecored = false;
			// 手势被父控件取消时不刷新,头部回到原始状态
			if (refreshState == PULL_TO_REFRESH
					|| refreshState == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_CANCEL) {
				Log.e(TAG, "PULL_TO_REFRESH状态松手,回到原始状态");
				refreshState = DONE;
				changeHeadView();
			} else if (refreshState == RELEASE_TO_REFRESH) {
			    Log.e(TAG, "RELEASE_TO_REFRESH状态松手,回到原始状态");
				// Releasing past the threshold starts the refresh: the header animates from
				// moreDisPadding to 0 so it stays fully visible, and then the listener is told.
				refreshState = REFRESHING;
				changeHeadView();

				// Any running settle animation is stopped first so two runnables don't write the
				// padding at once.
				if (morePaddingSetRunnable != null) {
					morePaddingSetRunnable.stop();
				}

				morePaddingSetRunnable = new MorePaddingSetRunnable(moreDisPadding);
				post(morePaddingSetRunnable);

				onRefreshing();
			} else if (refreshState == REFRESHING) {
				// While refreshing, a pull past the top is eased back to padding 0; if the list
				// has scrolled away, the header is left alone.
				if (firstItemIndex == 0) {
					if (morePaddingSetRunnable != null) {
						morePaddingSetRunnable.stop();
					}

					if (lessPaddingSetRunnable != null) {
						lessPaddingSetRunnable.stop();
					}
					morePaddingSetRunnable = new MorePaddingSetRunnable(moreDisPadding);
					post(morePaddingSetRunnable);
				}else{
				    Log.e(TAG, "REFRESHING状态松手,保持该状态,headView被推出顶部");
				}
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			int currentY = (int) ev.getY();
			// If the down event happened away from the top, recording starts at the first move
			// seen at the top, so the pull is measured from there.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				Log.e(TAG, "从移动状态执行下拉刷新,开始记录...,isRecored:"+isRecored);
				startY = currentY;
			}

			if (isRecored) {
				// These checks run in sequence on one move event, so a state change here is
				// handled by the following blocks in the same event.
				if (refreshState == DONE && currentY - startY > 0) {
					refreshState = PULL_TO_REFRESH;
					changeHeadView();
				}

				if (refreshState == PULL_TO_REFRESH) {
					// setSelection(0) keeps the list pinned to its top while the header grows.
					setSelection(0);
					// The finger distance is divided by RATIO: with a 60 px header, a 90 px pull
					// gives 30 - 60 = -30 padding, so half the header is visible.
					mHeadView.setPadding(0, (currentY - startY) / RATIO - mHeadViewHeight, 0, 0);
					rotateCycle(currentY-startY);
					// Clamped at -mHeadViewHeight so the collapse animation never starts below the
					// fully hidden position.
					lessDisPadding = (currentY - startY) / RATIO - mHeadViewHeight;
					if (lessDisPadding <= -mHeadViewHeight) {
						lessDisPadding = -mHeadViewHeight;
					}

					// Threshold: the header is fully shown once pull / RATIO reaches its height,
					// for example a 180 px pull for a 60 px header.
					if ((currentY - startY) / RATIO >= mHeadViewHeight) {
						refreshState = RELEASE_TO_REFRESH;
						isBack = true;
						changeHeadView();
					} else if (currentY - startY <= 0) {
						refreshState = DONE;
						changeHeadView();
					}
				}

				if (refreshState == RELEASE_TO_REFRESH) {
					setSelection(0);

					mHeadView.setPadding(0, (currentY - startY) / RATIO - mHeadViewHeight, 0, 0);
					rotateCycle(currentY-startY);
					lessDisPadding = (currentY - startY) / RATIO - mHeadViewHeight;
					if (lessDisPadding <= -mHeadViewHeight) {
						lessDisPadding = -mHeadViewHeight;
					}
					// Padding above 0; for example, a 240 px pull with a 60 px header gives 80 -
					// 60 = 20. Values below 0 are clamped to 0.
					moreDisPadding = (currentY - startY) / RATIO - mHeadViewHeight;
					if (moreDisPadding <= 0) {
						moreDisPadding = 0;
					}

					// Moving back under the threshold returns to PULL_TO_REFRESH without
					// releasing.
					if ((currentY - startY) / RATIO < mHeadViewHeight) {
						refreshState = PULL_TO_REFRESH;
						changeHeadView();
					}
				}

				// 更新headView的paddingTop
				if (refreshState == REFRESHING && currentY - startY > 0) {
					// While refreshing, the header already rests at padding 0, so the whole pull /
					// RATIO is added above it.
					mHeadView.setPadding(0, (currentY - startY) / RATIO, 0, 0);
					lessDisPadding = (currentY - startY) / RATIO;
					if (lessDisPadding <= -mHeadViewHeight) {
						lessDisPadding = -mHeadViewHeight;
					}

					moreDisPadding = (currentY - startY) / RATIO;
					if (moreDisPadding <= 0) {
						moreDisPadding = 0;
					}
				}
			}
			break;
		}

		// The event is always passed on to ListView so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * Rotates the header image by one degree per pixel of pull, around the centre taken from its
	 * layout params, by replacing the image matrix.
	 */
	private void rotateCycle(int del) {
		float angle = del;
		ViewGroup.LayoutParams lp = mHeadProgress.getLayoutParams();
		mHeadProgress.setScaleType(ImageView.ScaleType.MATRIX);
		Matrix matrix = new Matrix();  
        matrix.postRotate(angle, lp.width / 2f, lp.height / 2f);  
        mHeadProgress.setImageMatrix(matrix);  
	}

	// 写监听器，执行接口
	private OnScrollListener onScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		    // Acts only on the change to idle, so loading is checked once scrolling stops.
		    isNeedLoad(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Keeps the first visible position for onTouchEvent, which lets a pull start only when
			// it is 0.
			firstItemIndex = firstVisibleItem;
		}
	};

	/**
	 * 根据刷新状态更新头部视图
	 */
	private void changeHeadView() {
		switch (refreshState) {
		case PULL_TO_REFRESH:
			mHeadTip.setText("下拉刷新...");
			break;
		case RELEASE_TO_REFRESH:
			mHeadTip.setText("松开刷新...");
			break;
		case REFRESHING:
			mHeadProgress.startAnimation(animRotate);
			mHeadTip.setText("正在刷新...");
			break;
		case DONE:
			// A collapse during a gesture just clears the recording flag; otherwise a positive
			// start padding is clamped to 0.
			if (isRecored) {
				isRecored = false;
			}else if (lessDisPadding >= 0) {
				lessDisPadding = 0;
			}
			isBack = false;
			mHeadProgress.clearAnimation();
			mHeadTip.setText("下拉刷新...");

			// Both runnables are stopped before the collapse animates from lessDisPadding towards
			// -mHeadViewHeight.
			if (lessPaddingSetRunnable != null) {
				lessPaddingSetRunnable.stop();
			}

			if (morePaddingSetRunnable != null) {
				morePaddingSetRunnable.stop();
			}
			lessPaddingSetRunnable = new LessPaddingSetRunnable(lessDisPadding);
			post(lessPaddingSetRunnable);
			break;
		}
	}

	/**
     * 通知外部执行刷新
     */
	private void onRefreshing() {
		if (refreshListener != null) {
			refreshListener.toRefresh();
		}
	}

	/**
	 * @Title: setOnRefreshListener
	 * @Fucntion 给外部提供公开接口
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * @Title: onRefreshComplete
	 * @Fucntion 外部调用用户执行完毕的状态
	 */
	public void onRefreshComplete() {
		// Collapses the header through the DONE branch of changeHeadView; call it once the work
		// started by toRefresh is finished.
		refreshState = DONE;
		changeHeadView();
	}
	
	/** 设置底部刷新的显示判断 */
    public void setResultSize(int resultSize) {
        // A page shorter than pageSize means no more data; for example, 7 rows with pageSize 10
        // sets isLoadFull and hides the footer, so no further load is triggered.
        if (resultSize < pageSize) {
            isLoadFull = true;
            mFootView.setVisibility(View.GONE);
        } else {
            isLoadFull = false;
            mFootView.setVisibility(View.VISIBLE);
        }
    }
    
	/** 
	 * 判断是否能够加载
	 * @param view
	 * @param scrollState
	 */
    private void isNeedLoad(AbsListView view,int scrollState){
    	if (loadEnable   //加载功能可用
              && scrollState == OnScrollListener.SCROLL_STATE_IDLE) { //滚动条处在静止状态
          try {
              // Loads only when the footer is the last visible position, no load is running and
              // data is not full; isLoading stays true until onLoadComplete.
              if (!isLoading
            		  && view.getLastVisiblePosition() == view
                      .getPositionForView(mFootView) && !isLoadFull) {
                  isLoading = true;
                  onLoad();
              }
          } catch(Exception e){
              	}
    	}
    }
	
	/** 加载完毕后恢复状态 */
	public void onLoadComplete() {
        isLoading = false;
    }
	
	/**
	 * Public, so callers can trigger the listener directly; unlike isNeedLoad, it does not set
	 * isLoading.
	 */
	public void onLoad(){
	    if (onLoadListener != null) {
            onLoadListener.onLoad();
        }
	}
	
	/**
     * 设置底部加载底线监听
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

	/**
	 * Collapse animation: over about 200 ms it moves the top padding from disP down to
	 * -mHeadViewHeight on a decelerating curve, rescheduling itself every 16 ms.
	 */
	private class LessPaddingSetRunnable implements Runnable {

		private long startTime = -1;

		private int disP;
		private int currentPadding = -1;
		private boolean canRunning = true;
		private Interpolator interpolator;

		public LessPaddingSetRunnable(int disPadding) {
			this.disP = disPadding;
			interpolator = new DecelerateInterpolator();
		}

		@Override
		public void run() {
			// The first run only records the start time; the padding changes from the next frame.
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				// Elapsed time maps to 0..1000 over 200 ms, so 100 ms gives 500, which
				// DecelerateInterpolator at its default factor (1 - (1 - t)^2) turns into 0.75.
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / 200;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				// The full travel is disP + height; with disP -30 and height 60, the last frame
				// gives deltaP 30 and padding -60.
				int deltaP = Math.round(((float) (disP + mHeadViewHeight)) * interpolator.getInterpolation(normalizedTime / 1000f));
				currentPadding = disP - deltaP;
				mHeadView.setPadding(0, currentPadding, 0, 0);
			}

			// Continues until the padding reaches the hidden position or stop() is called;
			// currentPadding starts at -1 so the first frame reschedules for any header taller
			// than 1 px.
			if (canRunning && currentPadding > -mHeadViewHeight) { // 回滚的极限终点
				postDelayed(this, 16);
			} else {
				stop();
			}
		}

		/**
		 * Clears the flag and removes pending posts, so a stopped runnable does not run again.
		 */
		public void stop() {
			canRunning = false;
			removeCallbacks(this);
		}

	}

	/**
	 * Settle animation: eases the padding from disP to 0 over the same 200 ms, keeping the header
	 * fully visible during refresh; currentPadding starts at 1 so the first frame reschedules.
	 */
	private class MorePaddingSetRunnable implements Runnable {

		private long startTime = -1;

		private int disP;
		private int currentPadding = 1;
		private boolean canRunning = true;
		private Interpolator interpolator;

		public MorePaddingSetRunnable(int disPadding) {
			this.disP = disPadding;
			interpolator = new DecelerateInterpolator();
		}

		@Override
		public void run() {
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / 200;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				// For example, disP 20 at 100 ms gives deltaP = round(20 * 0.75) = 15, so the
				// padding is 5.
				int deltaP = Math.round(((float) disP) * interpolator.getInterpolation(normalizedTime / 1000f));
				currentPadding = disP - deltaP;
				mHeadView.setPadding(0, currentPadding, 0, 0);
			}

			// Ends once the padding is 0; a disP of 0 stops on the second frame.
			if (canRunning && currentPadding > 0) {
				postDelayed(this, 16);
			} else {
				stop();
			}
		}

		public void stop() {
			canRunning = false;
			removeCallbacks(this);
		}

	}

	/** 下拉刷新接口 */
	public interface OnRefreshListener {
		/**
		 * Called once per release past the threshold, from onTouchEvent on the UI thread.
		 */
		public void toRefresh();
	}
	
	 /** 上拉加载接口 */
    public interface OnLoadListener {
        /**
         * Called when the footer is visible after scrolling stops; onLoadComplete must follow
         * before the next call can happen.
         */
        void onLoad();
    }
    
    
	/**
     * measureView  
     *  测量view的大小
     */
     private void measureView(View child) {  
        // A view inflated with a null parent has no layout params, so match-parent width and
        // wrap-content height are used.
        ViewGroup.LayoutParams p = child.getLayoutParams();  
        if (p == null) {  
            p = new ViewGroup.LayoutParams( 
                    ViewGroup.LayoutParams.FILL_PARENT,  
                    ViewGroup.LayoutParams.WRAP_CONTENT);  
        }  
      
        // Parent spec 0 with no padding, so the width spec depends only on the child's own layout
        // width.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,  
                    0 + 0, p.width);  
        int lpHeight = p.height;  
        int childHeightSpec;  
        // A fixed positive height is measured exactly; match or wrap heights (negative constants)
        // are measured unbounded to get the natural height.
        if (lpHeight > 0) {  
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,  
                        MeasureSpec.EXACTLY);  
        } else {  
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,  
                        MeasureSpec.UNSPECIFIED);  
            }  
        child.measure(childWidthSpec, childHeightSpec);  
     }
     
	
}
