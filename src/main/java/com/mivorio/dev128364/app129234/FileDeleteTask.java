package com.mivorio.dev128364.app129234;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the listener whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onDeleteResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; at least one must be passed.
		File file = new File(paths[0]);
		// A file that was already absent counts as deleted.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onDeleteResult(success);
		}
	}
}
