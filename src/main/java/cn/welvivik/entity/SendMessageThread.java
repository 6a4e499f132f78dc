/*
 * Runs one background thread that takes Thread objects from a shared queue of capacity 10 and
 * starts each one, so every queued task runs on its own new thread. init creates the queue before
 * starting the loop, because run takes from it directly.
 */
package cn.welvivik.entity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SendMessageThread extends Thread {

	private static BlockingQueue<Thread> sendMsg;

	private static SendMessageThread thread;

	public static void init() {
		if (thread == null) {
			thread = new SendMessageThread();
		}

		getBlockingQueue();
		if (!thread.isAlive()) {
			thread.start();
		}
	}

	public static BlockingQueue<Thread> getBlockingQueue() {
		if (sendMsg == null) {
			sendMsg = new ArrayBlockingQueue<Thread>(10);
		}
		return sendMsg;
	}

	@Override
	public void run() {
		super.run();
		while (true) {
			try {
				Thread thread = sendMsg.take();
				thread.start();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
