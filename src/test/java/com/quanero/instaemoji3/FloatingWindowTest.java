/*
 * Runs FloatingWindowService under Robolectric and checks when the floating icon shows and what
 * tapping it starts. The top running task is faked through the ActivityManager shadow, and the
 * views attached to the window manager shadow stand for the shown windows. startOver must set the
 * top app before the service is created and started, because the first window count is asserted
 * right after startCommand with no polling. A later change of top task is seen only when the
 * service's timer runs, so awaitWindows sleeps in real time and idles the main looper in turn. The
 * last two tests skip the service and start MainActivity through Host with the extras that a tap
 * on the icon puts in its launch.
 */
package com.quanero.instaemoji3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 15: the floating window over chat apps, and the app launched from it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
	private ServiceController<FloatingWindowService> mService;

	/**
	 * Runs after every test; a null field means either no service was started or the test already
	 * destroyed it.
	 */
	@After
	public void stopService() {
		if (mService != null) {
			mService.destroy();
		}
	}

	/** Lists one task with packageName on top, or none for null. */
	private static void topApp(String packageName) {
		// An empty list stands for no listed task at all, which the third test uses through
		// topApp(null).
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (packageName != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			// The class name is built from the package name; the tests only ever compare the
			// package name.
			task.topActivity = new ComponentName(packageName, packageName + ".Main");
			tasks.add(task);
		}
		Context app = RuntimeEnvironment.getApplication();
		// Each call hands the shadow a whole new list, so it replaces whatever top app was set
		// before.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/** Starts the app as a tap on the icon over WhatsApp does, and opens the built-in package. */
	private static MainActivity openFromTheFloatWindow() throws Exception {
		Bundle extras = new Bundle();
		// Both values are strings, "true" included, just as the tap test later reads them back
		// with getStringExtra.
		extras.putString("launched_by_float_window", "true");
		extras.putString("top_application_name", "com.whatsapp");
		// With the closed server no online packages arrive, so row 0 is the built-in package.
		MainActivity activity = (MainActivity) Host.launch(Host.CLOSED_SERVER, extras).get();
		Host.tapRow(activity, 0);
		return activity;
	}

	private static List<View> windows() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(
				RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		// The floating icon is one attached view, so the list's size is the number of floating
		// windows shown.
		return windowManager.getViews();
	}

	/** Lets the service's polling timer fire until count windows show, for up to three seconds. */
	private static void awaitWindows(int count) throws InterruptedException {
		// Up to 30 rounds of 100 ms, about three seconds; sleeping lets real time pass for the
		// timer, and idle runs whatever it posted. The loop stops early once count is reached, and
		// the assert below fails if it never is.
		for (int i = 0; i < 30 && windows().size() != count; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, windows().size());
	}

	private void startOver(String chatApp) {
		topApp(chatApp);
		// flags 0 and start id 1; the window has to be there as soon as this returns, since
		// callers assert on it straight away.
		mService = Robolectric.buildService(FloatingWindowService.class).create().startCommand(0, 1);
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are the same instant, with no meta state; idling afterwards
		// lets posted click and long-press handlers run.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsOverChatAppsOnlyAndHidesWhenTheScreenGoesOff() throws Exception {
		startOver("com.whatsapp");
		assertEquals(1, windows().size());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		awaitWindows(0);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		awaitWindows(1);
		topApp("com.android.launcher3");
		awaitWindows(0);
	}

	@Test
	public void stoppingTheServiceTakesTheWindowAwayEvenWithAPollQueued() throws Exception {
		startOver("com.whatsapp");
		assertEquals(1, windows().size());
		// Waits, up to three seconds, until the main looper has something queued, so the service
		// is destroyed while a poll is still pending; idling then runs that poll, and the window
		// must still be gone.
		for (int i = 0; i < 30 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(100);
		}
		mService.destroy();
		mService = null;
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, windows().size());
	}

	@Test
	public void noListedTaskStopsNeitherThePollNorTheTap() throws Exception {
		// With no task listed no window shows, yet polling goes on, so the icon appears once
		// WhatsApp is on top.
		startOver(null);
		assertEquals(0, windows().size());
		topApp("com.whatsapp");
		awaitWindows(1);
		View icon = windows().get(0);
		int[] at = new int[2];
		icon.getLocationOnScreen(at);
		// The task list is emptied before the tap, so the launch records an empty string as the
		// top app and the next poll takes the icon away.
		topApp(null);
		touch(icon, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1);
		touch(icon, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1);
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("no app is recorded", "", launch.getStringExtra("top_application_name"));
		awaitWindows(0);
	}

	@Test
	public void tapOpensTheAppAndLongPressDragMovesTheIcon() throws Exception {
		startOver("com.whatsapp");
		View icon = windows().get(0);
		int[] at = new int[2];
		icon.getLocationOnScreen(at);
		touch(icon, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1);
		touch(icon, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1);
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("true", launch.getStringExtra("launched_by_float_window"));
		assertEquals("com.whatsapp", launch.getStringExtra("top_application_name"));

		// Long press: after DOWN the looper clock is moved past the long-press timeout plus 100
		// ms, then the finger moves from (5, 5) to (205, 305); the test expects 200 in
		// floating_window_x, the same as the 200-pixel horizontal drag.
		touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(icon, MotionEvent.ACTION_MOVE, 205, 305);
		touch(icon, MotionEvent.ACTION_UP, 205, 305);
		assertEquals(200, RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0)
				.getInt("floating_window_x", 0));
		assertEquals("no app opens after a drag", null,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void launchedByTheFloatWindowSharingGoesStraightToTheChatApp() throws Exception {
		// Tapping the preview is expected to send straight to com.whatsapp, finish the activity
		// and raise share_count to 1.
		MainActivity activity = openFromTheFloatWindow();
		Host.click(activity, R.id.StickerPreview);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.whatsapp", sent.getPackage());
		assertTrue(activity.isFinishing());
		assertEquals(1, activity.getSharedPreferences("analytics", 0).getInt("share_count", 0));
	}

	@Test
	public void aCallerThatTakesNoShareGetsTheChooser() throws Exception {
		// Once activity checking is on, a start that nothing resolves fails; with just the chooser
		// registered, a share aimed at com.whatsapp finds no taker, and the app is expected to
		// fall back to a chooser that wraps a share with no package set.
		StickerGridTest.registerApp("android", "com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null, null);
		MainActivity activity = openFromTheFloatWindow();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Host.click(activity, R.id.StickerPreview);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("any app may take it", null, share.getPackage());
	}
}
