/*
 * Builds a small draggable overlay view and adds it through the WindowManager as a non-focusable
 * phone-type window, placed at coordinates saved in the "settings" preferences. A long press swaps
 * its image and arms dragging; later move events then drag the window and save each new position.
 * A tap that is released inside the view without dragging records the foreground task's package,
 * starts MainActivity with that name as an extra and sends a FLOAT_WINDOW broadcast. show and hide
 * add and remove the view, and mIsShowing makes repeated calls do nothing.
 */
package com.quanero.instaemoji3;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import java.util.List;

public class FloatWindow {
	final private String TAG = "FloatWindow";

	/**
	 * Guards addView and removeView so they never run twice in a row, and decides whether a drag
	 * calls updateViewLayout.
	 */
	private boolean mIsShowing = false;
	private WindowManager mWindowManager;
	private View mView;
	private LayoutParams mLayoutParams;
	private Context mCallerContext;

	/**
	 * The last applied window position in pixels, compared against each move so that jitter of one
	 * pixel or less is ignored.
	 */
	private int lastX;
	private int lastY;
	
	private ImageView mFloatWindowImage;
	/**
	 * Zero until the first drag, when it is read from the top of the visible display frame and
	 * then cached.
	 */
	private int mStatusBarHeight = 0;
	
	/**
	 * Set once a long-press drag has really moved the window; it stops the release from counting
	 * as a tap.
	 */
	private boolean mMoved = false;
	
	private String mTopApplicationName = null;
	
	private boolean mIsLongPressed = false;
	private boolean mIsOutside = false;
	
	public FloatWindow(Context context) {
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metric = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metric);
		
		mCallerContext = context;

		mLayoutParams = new LayoutParams();

		mLayoutParams.width = LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = LayoutParams.WRAP_CONTENT;
		// With LEFT|TOP gravity, x and y are offsets from the top-left corner of the screen, which
		// matches what updateViewPosition computes.
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		int x = sp.getInt("floating_window_x", 115);
		int y = sp.getInt("floating_window_y", 0);

		mLayoutParams.x = x;
		mLayoutParams.y = y;
		
		lastX = mLayoutParams.x;
		lastY = mLayoutParams.y;
		
		mLayoutParams.type = LayoutParams.TYPE_PHONE;
		mLayoutParams.format = PixelFormat.TRANSLUCENT;
		// NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
		// touches outside the view on to that app.
		mLayoutParams.flags =
				LayoutParams.FLAG_NOT_FOCUSABLE |
				LayoutParams.FLAG_NOT_TOUCH_MODAL;

		LayoutInflater inflater = LayoutInflater.from(context);

		mView = inflater.inflate(R.layout.float_window, null);
		
		mFloatWindowImage = (ImageView) mView.findViewById(R.id.FloadWindow_Image);
		
		mView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mFloatWindowImage.setImageResource(R.drawable.ic_launcher_selected);
				mIsLongPressed = true;
				// Returning false leaves the event unconsumed; dragging itself is handled in the
				// touch listener, which checks mIsLongPressed.
				return false;
			}
		});

		mView.setOnTouchListener(new View.OnTouchListener() {
			// The touch offset inside the view at ACTION_DOWN, subtracted from raw coordinates so
			// the window does not jump to put its corner under the finger.
			float x = 0;
			float y = 0;
			
			boolean isViewContains(View view, int rawX, int rawY) {
				int[] location = new int[2]; 
				view.getLocationOnScreen(location);

				int x = location[0];
				int y = location[1];

				int w = view.getWidth();
				int h = view.getHeight();

				// The bounds are inclusive on both edges, so a release exactly on the right or
				// bottom edge still counts as inside.
				if (rawX < x || rawX > x + w || rawY < y || rawY > y + h) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "onTouch event = " + event.toString());

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Each new gesture clears the drag, long-press and outside flags left from the
					// previous one.
					x = event.getX();
					y = event.getY();
					mMoved = false;
					mIsLongPressed = false;
					mIsOutside = false;
					break;
				case MotionEvent.ACTION_MOVE:
					updateViewPosition(v, event);
					break;
				case MotionEvent.ACTION_UP:
					if (!mMoved) {
						// A release outside the view's bounds, such as a finger that slid off
						// without a long press, launches nothing.
						if (isViewContains(v, (int) event.getRawX(), (int) event.getRawY())) {
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("launched_by_float_window", "true");
							intent.setClass(mCallerContext, MainActivity.class);
							
							ActivityManager activityManager =(ActivityManager) mCallerContext.getSystemService(Context.ACTIVITY_SERVICE); 
					        // Reads the app in front before the main activity is started, so the
					        // chat app is recorded instead of this one; with no task listed, none is.
					        List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
					        String topApplicationName = runningTaskInfos.isEmpty() ? "" : runningTaskInfos.get(0).topActivity.getPackageName();
					        Log.d(TAG, "topApplicationName = " + topApplicationName);
							intent.putExtra("top_application_name", topApplicationName);
							setTopApplicationName(topApplicationName);
							
							mCallerContext.startActivity(intent);
							
							// notify receivers that the app was opened from the float window
							Intent intentFloatWindow = new Intent("com.quanero.instaemoji3.FLOAT_WINDOW");
							intentFloatWindow.putExtra("launched_by_float_window", "true");
							mCallerContext.sendBroadcast(intentFloatWindow);
						}
					}
					// Reset on every release, moved or not, so the next gesture needs a fresh long
					// press to drag; the normal image is also restored.
					mIsLongPressed = false;
					mFloatWindowImage.setImageResource(R.drawable.ic_launcher);
					v.performClick();
					break;
				case MotionEvent.ACTION_OUTSIDE:
					mIsOutside = true;
					break;
				}
				// Returning false lets the view also run its own long-click detection on these
				// events.
				return false;
			}

			private void updateViewPosition(View v, MotionEvent event) {
				if (mStatusBarHeight == 0) {
					View rootView = v.getRootView();
					Rect r = new Rect();
					rootView.getWindowVisibleDisplayFrame(r);
					mStatusBarHeight = r.top;
				}

				int currentX = lastX;
				int currentY = lastY;

				// Example: a finger at raw (300, 500) that first touched the view at offset (20,
				// 30), with a status bar of 50, gives a window position of (280, 420).
				int newX = (int) (event.getRawX() - x);
				int newY = (int) (event.getRawY() - y - mStatusBarHeight);

				// A move counts only if it exceeds one pixel on either axis; a change of exactly 1
				// is ignored.
				if ((newX >  currentX && (newX - currentX) > 1) ||
					(newX <  currentX && (currentX - newX) > 1) ||
					(newY >  currentY && (newY - currentY) > 1) ||
					(newY <  currentY && (currentY - newY) > 1)
					) {
					// Without a prior long press, the finger can move while the window stays put
					// and mMoved stays false, so the release can still count as a tap.
					if (mIsLongPressed) {
						mMoved = true;
					
						lastX = newX;
						lastY = newY;

						mLayoutParams.x = lastX;
						mLayoutParams.y = lastY;
		
						SharedPreferences sp = mCallerContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						
						editor.putInt("floating_window_x", lastX); 
						editor.putInt("floating_window_y", lastY); 
						// commit writes synchronously on every accepted move event.
						editor.commit();
		
						// The position is stored even while the window is hidden, and
						// mLayoutParams carries it into the next show.
						if (mIsShowing) {
							mWindowManager.updateViewLayout(mView, mLayoutParams);
						}
					}
				}
			}
		});
	}

	public void hide() {
		if (mIsShowing) {
			mIsShowing = false;
			mWindowManager.removeView(mView);
		}
	}

	public void show() {
		if (!mIsShowing) {
			mIsShowing = true;
			mWindowManager.addView(mView, mLayoutParams);
		}
	}

	public String getTopApplicationName() {
		return mTopApplicationName;
	}

	public void setTopApplicationName(String topApplicationName) {
		this.mTopApplicationName = topApplicationName;
	}
}
