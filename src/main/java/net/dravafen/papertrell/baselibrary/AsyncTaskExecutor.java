package net.dravafen.papertrell.baselibrary;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool instead of the default serial executor, so a long
 * task (a download, a server call) does not hold back the other tasks of the app.
 */
public class AsyncTaskExecutor {

	private AsyncTaskExecutor() {
	}

	/**
	 * Runs the task on AsyncTask.THREAD_POOL_EXECUTOR and hands the params to doInBackground as
	 * they are given.
	 */
	@SafeVarargs
	public static <P> void executeConcurrently(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
