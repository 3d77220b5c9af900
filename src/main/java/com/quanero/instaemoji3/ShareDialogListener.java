package com.quanero.instaemoji3;

/*
 * Interface definition for a callback to be invoked
 * when app is selected.
 */
public interface ShareDialogListener {
	/**
	 * Receives the package and activity names of the selected share target.
	 */
	public void onItemSelected(String packageName, String activityName);
}
