package com.dorvevik.uploader.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executors shared by the background tasks. Every thread is a daemon, so closing the window ends
 * the program even while a task still runs.
 */
public class TaskServices {

	private static final ThreadFactory daemonFactory = runnable -> {
		Thread thread = Executors.defaultThreadFactory().newThread(runnable);
		thread.setDaemon(true);
		return thread;
	};

	public static final ExecutorService executorServicePickKeywords = newFixedThreadExecutor(4);
	public static final ExecutorService executorServicePickDescription = newSingleThreadExecutor();

	public static ExecutorService newSingleThreadExecutor() {
		return Executors.newSingleThreadExecutor(daemonFactory);
	}

	/**
	 * Returns a ThreadPoolExecutor, which callers cast to read its active count.
	 */
	public static ExecutorService newFixedThreadExecutor(int threads) {
		return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(), daemonFactory);
	}
}
