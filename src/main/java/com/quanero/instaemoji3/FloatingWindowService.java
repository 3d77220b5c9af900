/*
 * Runs as a service that shows the FloatWindow overlay only while one of a fixed set of chat
 * packages owns the top task. A java.util.Timer posts MESSAGE_TIMER_EXPIRE to a Handler created
 * with the service, which checks the top package, shows or hides the overlay and retunes polling
 * to 500 ms while showing and 2000 ms otherwise. Screen-off broadcasts stop polling and hide the
 * overlay, and screen-on restarts polling at 500 ms. onStart reads "enable_floating_window" and
 * either starts this loop or asks for the service to stop.
 */
package com.quanero.instaemoji3;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingWindowService extends Service {
	private static final String TAG = "FloatingWindowService";
	private static final String APP_NAME_WECHAT = "com.tencent.mm";
	private static final String APP_NAME_QQ = "com.tencent.mobileqq";
	private static final String APP_NAME_MESSENGER = "com.facebook.orca";
	private static final String APP_NAME_LINE = "jp.naver.line.android";
	private static final String APP_NAME_SKYPE = "com.skype.polaris";
	private static final String APP_NAME_TEXTPLUS = "com.gogii.textplus";
	private static final String APP_NAME_WHATSAPP = "com.whatsapp";
	private static final String APP_NAME_VIBER = "com.viber.voip";
	private static final String APP_NAME_KAKAO = "com.kakao.talk";
	private static final String APP_NAME_IMO = "com.imo.android.imoim";
	private static final String APP_NAME_NIMBUZZ = "com.nimbuzz";
	private static final String APP_NAME_KIK = "kik.android";

	/**
	 * The current polling period; zero means no timer is scheduled, and startActivityPollingTimer
	 * reschedules only when the requested period differs from it.
	 */
	private long mTimerDelay = 0;
	private Timer mTimer;
	private FloatWindow mFloatWindow;

	private static final int MESSAGE_TIMER_EXPIRE = 3;
	private static final int MESSAGE_SCREEN_ON = 1;
	private static final int MESSAGE_SCREEN_OFF = 2;
	
	private BroadcastReceiver mScreenOnReceiver;
	private BroadcastReceiver mScreenOffReceiver;

	/**
	 * Static and holding only a weak reference, so a queued message does not keep the service
	 * instance reachable.
	 */
	static class MsgHandler extends Handler {
		private WeakReference<Service> mService;

		MsgHandler(Service service) {
			mService = new WeakReference<Service>(service);
		}

		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            FloatingWindowService service = (FloatingWindowService) mService.get();
            
            String topAppName;
            
            switch (msg.what) {
	            case MESSAGE_SCREEN_ON:
	            	// Uses the same period as the showing state; the next tick then decides
	            	// whether to show or hide.
	            	service.startActivityPollingTimer(500);
            		break;
            		
	            case MESSAGE_SCREEN_OFF:
	            	service.stopActivityPollingTimer();	            	
	            	
		            if (service.mFloatWindow != null) {
		            	service.mFloatWindow.hide();
		            }
            		break;
            		
	            case MESSAGE_TIMER_EXPIRE:
	            	// This runs on the handler's thread rather than the Timer thread, so the
	            	// FloatWindow is created, shown and hidden there.
	            	topAppName = service.currentActivity();
	            	
	            	if (shouldShowFloatWindow(topAppName)) {
		            	if (service.mFloatWindow == null) {
		            		service.mFloatWindow = new FloatWindow(service);
		            	}
		            	
		            	service.mFloatWindow.show();	            	
		            	// An unchanged period leaves the running timer alone, so a steady state
		            	// keeps one timer and only a switch between 500 and 2000 ms builds a new
		            	// one.
		            	service.startActivityPollingTimer(500);
	            	} else {
		            	if (service.mFloatWindow != null) {
		            		service.mFloatWindow.hide();
		            	}
		            	service.startActivityPollingTimer(2000);
	            	}
	            	break;
            }
        }
    }

	private Handler mHandler =  new MsgHandler(this);

	/**
	 * Compares case-insensitively against the twelve package constants; the empty name returned
	 * when no task is listed matches none of them, so the window is hidden.
	 */
	private static boolean shouldShowFloatWindow(String topAppName) {
		return (topAppName.equalsIgnoreCase(APP_NAME_WECHAT) ||
				topAppName.equalsIgnoreCase(APP_NAME_QQ) ||
				topAppName.equalsIgnoreCase(APP_NAME_LINE) ||
				topAppName.equalsIgnoreCase(APP_NAME_SKYPE) ||
				topAppName.equalsIgnoreCase(APP_NAME_KIK) ||
				topAppName.equalsIgnoreCase(APP_NAME_MESSENGER) ||
				topAppName.equalsIgnoreCase(APP_NAME_TEXTPLUS) ||
				topAppName.equalsIgnoreCase(APP_NAME_WHATSAPP) ||
				topAppName.equalsIgnoreCase(APP_NAME_VIBER) ||
				topAppName.equalsIgnoreCase(APP_NAME_KAKAO) ||
				topAppName.equalsIgnoreCase(APP_NAME_IMO) ||
				topAppName.equalsIgnoreCase(APP_NAME_NIMBUZZ));
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to the service; it runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The receivers are created here but registered in onStart, and each one only forwards a
		// message to mHandler, so state changes happen on the handler's thread.
		mScreenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Message message = new Message();
				message.what = MESSAGE_SCREEN_ON;
				
				mHandler.sendMessage(message);
			}
		};

		mScreenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Message message = new Message();
				message.what = MESSAGE_SCREEN_OFF;
				
				mHandler.sendMessage(message);
			}
		};
	}

	@Override
	public void onStart(Intent intent, int startId) {
		SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		// Defaults to enabled when the setting has never been saved.
		boolean isFloatingWindowEnabled = sp.getBoolean("enable_floating_window", true);
		
		if (isFloatingWindowEnabled) {
			String topAppName = currentActivity();
			
			if (shouldShowFloatWindow(topAppName)) {
				if (mFloatWindow == null) {
					mFloatWindow = new FloatWindow(this);
				}			
				mFloatWindow.show();
			}
			
			// Starts at 2000 ms even when the window was just shown; the first tick comes after
			// 500 ms and switches to 500 ms if a chat app is still on top.
			startActivityPollingTimer(2000);
		} else {
			// disable it
			Intent stopServiceIntent = new Intent(this, FloatingWindowService.class);
			stopService(stopServiceIntent);
		}

		// Registration runs on every onStart, including the disabled branch after stopService has
		// been requested.
		registerReceiver(mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mScreenOnReceiver);
		unregisterReceiver(mScreenOffReceiver);
		
		stopActivityPollingTimer();
		// Clears messages already queued by the timer or the receivers, so none of them runs after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		if (mFloatWindow != null) {
			mFloatWindow.hide();
		}
		
		super.onDestroy();
	}

	/**
	 * Takes the package name of the top activity of the most recent task, or "" when no task is
	 * listed.
	 */
	private String currentActivity() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty()) {
			return "";
		}
		ComponentName cn = tasks.get(0).topActivity;
		
		String packageName = cn.getPackageName();
		String activityName = cn.getClassName();
		Log.d(TAG, "package: " + packageName + ", activity: " + activityName);
		
		return packageName;
	}

	private PollingTimerTask mTimerTask;

	private class PollingTimerTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = MESSAGE_TIMER_EXPIRE;
			
			mHandler.sendMessage(message);
		}
	}

	private void startActivityPollingTimer(long delayMilliseconds) {
		// Example: a call with 500 while already polling at 500 changes nothing, while a call with
		// 2000 cancels the old Timer and task and schedules new ones.
		if (mTimerDelay != delayMilliseconds) {
			if (mTimer != null) {
				// A cancelled Timer ends its thread and cannot be scheduled again, so a new
				// instance is always built.
				mTimer.cancel();
				mTimer = null;
			}			
			
			mTimer = new Timer();				
			mTimerDelay = delayMilliseconds;

			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}

			mTimerTask = new PollingTimerTask();	
			// The first run comes after a fixed 500 ms and then repeats with a fixed delay of
			// mTimerDelay milliseconds between runs.
			mTimer.schedule(mTimerTask, 500, mTimerDelay);
		}	
	}
	
	private void stopActivityPollingTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}	
		
		// Reset to zero so the next start call with any non-zero period, even the previous one,
		// builds a new timer.
		mTimerDelay = 0;
	}
}
