/*
 * Process-wide counter that starts at 1. getAndIncrement() is atomic, so concurrent callers get
 * distinct values until the int wraps around.
 */
package com.ixbelix.hitss.populer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so PendingIntents made for different tracks don't replace each
 * other.
 */
public class IdGenerator {
	private static final AtomicInteger counter = new AtomicInteger(1);

	public static int nextId() {
		return counter.getAndIncrement();
	}
}
