/*
 * Shares one thread pool across the library for background tasks; execute runs each task on it and
 * logs runtime failures.
 */
package com.newland.rkl;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步任务执行器
 */
public class TaskExecutor {

	private static final ExecutorService executor = createPool(5);

	static {
		Executors.newFixedThreadPool(5);
	}

	public static void setEnabled(boolean enabled) {
	}

	public static ExecutorService getExecutor() {
		return executor;
	}

	private static ThreadPoolExecutor createPool(int size) {
		ThreadPoolExecutor pool = null;
		if (size < 0) {
			return null;
		} else {
			// Five threads stay alive. A SynchronousQueue holds no tasks, so each submission made
			// while all threads are busy starts another thread, and extra threads exit after 3
			// seconds idle.
			pool = new ThreadPoolExecutor(size, Integer.MAX_VALUE, 3L, TimeUnit.SECONDS, new SynchronousQueue<>());
		}
		return pool;
	}

	/**
	 * A task that throws is logged, as submit keeps the exception in a Future that no one reads.
	 */
	public static void execute(Runnable command) {
		getExecutor().submit(() -> {
			try {
				command.run();
			} catch (RuntimeException e) {
				Log.e("TaskExecutor", "Task failed.", e);
			}
		});
	}
}
