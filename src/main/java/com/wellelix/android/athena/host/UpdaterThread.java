/*
 * Runs the updater's runUpdate on a thread named LibraryUpdater, one priority step below the
 * thread that creates it.
 */
package com.wellelix.android.athena.host;

/**
 * Worker thread for the LibraryUpdater.
 */
class UpdaterThread extends Thread {

	final LibraryUpdater updater;
		
	public UpdaterThread (LibraryUpdater updater) {
		super ("LibraryUpdater");
		this.updater = updater;
		setPriority (Thread.currentThread ().getPriority () - 1);
	}
	
	@Override
	public void run () {
		updater.runUpdate ();
	}
}
