package com.miritix.hlengiwemhlaba;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and gives the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	} // FileDeleteTask().

	@Override
	protected Boolean doInBackground(String... paths) {
		// False when no path is given; otherwise true only if every path was non-null and deleted.
		boolean deleted = paths.length > 0;
		for (String path : paths)
			deleted &= path != null && new File(path).delete();
		return deleted;
	} // doInBackground().

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null)
			callback.onResult(result);
	} // onPostExecute().
} // class FileDeleteTask.
