/*
 * Maps a package path to the download task registered for it, holding each task through a soft
 * reference so the garbage collector may reclaim it under memory pressure. unregisterAllTasks
 * cancels every task that is still reachable and then empties the map.
 */
package com.quanero.instaemoji3;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DownloadTaskManager {
	private static final String TAG = "DownloadTaskManager";

	private Map<String, SoftReference<FragmentPackageList2.DownloadTask>> downloadTaskList;

	public DownloadTaskManager() {
		super();
		downloadTaskList = new HashMap<String, SoftReference<FragmentPackageList2.DownloadTask>>();
	}

	/**
	 * Registering a second task under the same path replaces the first entry without cancelling
	 * the earlier task.
	 */
	public void registerDownloadTask(String packagePath, FragmentPackageList2.DownloadTask downloadTask) {
		SoftReference<FragmentPackageList2.DownloadTask> softDownloadTask = new SoftReference<FragmentPackageList2.DownloadTask>(downloadTask);

		downloadTaskList.put(packagePath, softDownloadTask);
	}

	/**
	 * Returns null both when no task is registered for the path and when its soft reference has
	 * been cleared, so callers cannot tell these cases apart.
	 */
	public FragmentPackageList2.DownloadTask getDownloadTask(String packagePath) {
		FragmentPackageList2.DownloadTask downloadTask = null;

		SoftReference<FragmentPackageList2.DownloadTask> softDownloadTask = downloadTaskList.get(packagePath);

		if (softDownloadTask != null) {
			downloadTask = softDownloadTask.get();
		}

		return downloadTask;
	}

	public void unregisterDownloadTask(String packagePath) {
		downloadTaskList.remove(packagePath);
	}

	public void unregisterAllTasks() {
		Collection<SoftReference<FragmentPackageList2.DownloadTask>> collection = downloadTaskList.values();

		for (SoftReference<FragmentPackageList2.DownloadTask> softDownloadTask : collection) {
			if (softDownloadTask != null) {
				FragmentPackageList2.DownloadTask downloadTask = softDownloadTask.get();

				if (downloadTask != null) {
					downloadTask.cancel(true);
				}
			}
		}

		downloadTaskList.clear();
	}
}
