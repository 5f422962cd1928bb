/*
 * Items come out in the order they went in; every method holds the queue's lock, and increase
 * wakes all waiting takers.
 */
package com.landicorp.robert.comm.link;

import java.util.LinkedList;

/**
 * A queue between threads: increase adds at the tail, decrease takes from the head and waits.
 */
public class SyncQueue<T> {
	private final LinkedList<T> mQueue = new LinkedList<T>();

	public synchronized void increase(T item) {
		mQueue.addLast(item);
		notifyAll();
	}

	/**
	 * Waits up to timeout ms (0: without limit) for an item; null on timeout or interrupt.
	 */
	public synchronized T decrease(long timeout) {
		// The deadline is fixed once, so wakeups that find the queue still empty, as when another
		// taker got the item, do not lengthen the total wait.
		long end = System.currentTimeMillis() + timeout;
		try {
			while (mQueue.isEmpty()) {
				long left = end - System.currentTimeMillis();
				if (timeout <= 0)
					wait();
				else if (left > 0)
					wait(left);
				else
					return null;
			}
		} catch (InterruptedException e) {
			return null;
		}
		return mQueue.removeFirst();
	}

	public synchronized void clear() {
		mQueue.clear();
	}
}
