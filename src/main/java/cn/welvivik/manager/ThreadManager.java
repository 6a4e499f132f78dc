/*
 * Creates one shared instance on first use, and its cached pool runs the submitted tasks.
 * getInstance is synchronized, so concurrent first calls all get the same instance.
 */
package cn.welvivik.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池，任务在后台线程执行
 */
public class ThreadManager {

	private static ThreadManager instance;
	/**
	 * Reuses idle threads, and starts new ones without limit when all threads are busy.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static synchronized ThreadManager getInstance() {
		if (instance == null) {
			instance = new ThreadManager();
		}
		return instance;
	}

	/**
	 * 添加任务，传入的Thread只调用其run()，不会start
	 */
	public void addTask(Runnable task) {
		pool.execute(task);
	}
}
