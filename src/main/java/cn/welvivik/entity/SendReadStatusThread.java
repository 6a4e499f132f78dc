/*
 * Sends queued chats in the background through a single shared thread, each as a
 * burn-after-reading message. Producers put Chat objects into the static queue, and run() takes
 * them out one at a time and passes each to xmppManager.sendMessage with the stored user. init()
 * must run before anything is queued, and setXmppManager and setUser must be called before the
 * first chat arrives, because run() reads both fields.
 */
package cn.welvivik.entity;

import cn.welvivik.manager.XMPPManager;
import cn.welvivik.receiver.ChatReceiver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SendReadStatusThread extends Thread{
	
	private static SendReadStatusThread thread;
	private XMPPManager xmppManager;
	private static BlockingQueue<Chat> sendMsg;
	private User user;
	
	/**
	 * The queue is created before start(), so run() never calls take() on a null queue; calling
	 * init() again reuses the live thread.
	 */
	public static SendReadStatusThread init(){
		if(thread == null){
			thread = new SendReadStatusThread();
		}
		getBlockingQueue();
		if(!thread.isAlive()){ thread.start(); }
		return thread;
	}
	public static BlockingQueue<Chat> getBlockingQueue(){
		if(sendMsg == null){
			// A capacity of 10 limits how many chats can wait to be sent at once.
			sendMsg = new ArrayBlockingQueue<Chat>(10);
		}
		return sendMsg;
	}
	
	public void setXmppManager(XMPPManager xmppManager){
		this.xmppManager = xmppManager;
	}
	public void setUser(User user){
		this.user = user;
	}
	
	public void run() {
		super.run();
		while(true){
			try {
				// take() blocks until a chat arrives; an interrupt is printed and the loop keeps
				// going, so an interrupt does not end the thread.
				Chat chat = sendMsg.take();
				if(chat != null){
					xmppManager.sendMessage(chat, user , ChatReceiver.TYPE_BURN_AFTER_READING);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
