package com.mivorio.dev128364.app129234;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that differ within a run, e.g. request codes that keep PendingIntents apart. */
public final class IdGenerator {
	/**
	 * The first id is 1001. The counter is atomic, so calls from any thread get distinct values.
	 */
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
