package com.quanero.instaemoji3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host's part for the tests and the start: launches the app and lets it settle. */
final class Host {
	/** Nothing listens here, so every fetch from the server fails at once. */
	static final String CLOSED_SERVER = "http://127.0.0.1:9/instaemoji";
	/**
	 * The port must match the one that startStubServer binds.
	 */
	static final String STUB_SERVER = "http://127.0.0.1:8765/instaemoji";

	/** The paths that the stub server was asked for, in order. */
	static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());

	/** The paths that the stub server sends without Content-Length. */
	static final Set<String> sNoLength = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Replaced on each launch. The async tasks wait on it until settle runs them, so the tests
	 * decide when background work happens.
	 */
	private static PausedExecutorService sExecutor;
	private static HttpServer sServer;

	/** Starts the manifest's launcher activity with the server setting pointed at address. */
	static ActivityController<? extends Activity> launch(String address, Bundle extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Committed synchronously, so the address is stored before the activity reads it.
		app.getSharedPreferences("settings", 0).edit().putString("server_address", address).commit();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Resolves the launcher activity from the manifest, so the tests never name the class.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, launcher.activityInfo.name);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// The file provider caches its roots by authority; each test has its own files folder.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		sExecutor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(sExecutor);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup();
		settle();
		return controller;
	}

	static MainActivity start(String address) throws Exception {
		return (MainActivity) launch(address, null).get();
	}

	/**
	 * Runs the app's background tasks and the main looper until both stay idle a while; the
	 * support library's loaders run on their own pool, which is waited for too.
	 */
	static void settle() throws Exception {
		ThreadPoolExecutor loaders = (ThreadPoolExecutor) ReflectionHelpers.getStaticField(
				Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		int quiet = 0;
		// Any round that did work resets the count. The loop stops after three quiet rounds in a
		// row, or after 400 rounds of at least 10 ms each.
		for (int i = 0; i < 400 && quiet < 3; i++) {
			int ran = sExecutor.runAll();
			boolean loading = loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = ran == 0 && !loading ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	/** The folder of the package that the app unpacks from url NAME.zip. */
	static String packagePath(String name) {
		return RuntimeEnvironment.getApplication().getDir("stickers", 0).getPath() + "/" + name;
	}

	/** The shown row at position of the package list. */
	static View row(Activity activity, int position) {
		return ((ListView) activity.findViewById(R.id.Package_List)).getChildAt(position);
	}

	/** Taps the row at position, as a user taps a package. */
	static void tapRow(Activity activity, int position) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.Package_List);
		// The item id comes from the adapter, as it would for a real tap.
		list.performItemClick(row(activity, position), position, list.getItemIdAtPosition(position));
		settle();
	}

	/** The package list's rows as the list shows them: title and the Download/Remove text. */
	static List<String> packageRows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.Package_List);
		List<String> rows = new ArrayList<String>();
		// Footers follow the packages, so they are cut from the end of the count.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// Each row is built fresh from the adapter, so rows scrolled out of sight are listed
			// too.
			View row = list.getAdapter().getView(i, null, list);
			TextView download = (TextView) row.findViewById(R.id.ListItemDownload);
			rows.add(((TextView) row.findViewById(R.id.ListItemTitle)).getText()
					+ (download.getVisibility() == View.VISIBLE ? " [" + download.getText() + "]" : ""));
		}
		return rows;
	}

	/** Serves stubs/server on 127.0.0.1:8765 as the sticker server, with Content-Length unless told. */
	static synchronized void startStubServer() throws Exception {
		// The server is started once and then kept for the whole run. Later calls reuse it, so the
		// port is bound only once.
		if (sServer != null) {
			return;
		}
		final File root = new File("stubs/server").getAbsoluteFile();
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		sServer.createContext("/", exchange -> {
			sRequests.add(exchange.getRequestURI().getPath());
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				// A length of 0 makes HttpServer send the body chunked, without Content-Length.
				exchange.sendResponseHeaders(200, sNoLength.contains(exchange.getRequestURI().getPath()) ? 0 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		sServer.start();
	}
}
