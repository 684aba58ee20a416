/*
 * Exposes an activity's AsyncTaskManager through a common type, so callers need not know the
 * concrete activity class.
 */
package com.sollevia.chacondio.activity;

import com.sollevia.chacondio.api.loader.AsyncTaskManager;

public interface AsyncTaskManagerActivity {
	
	public AsyncTaskManager getAsyncTaskManager();

}
