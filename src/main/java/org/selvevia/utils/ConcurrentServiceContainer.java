package org.selvevia.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools of the services that run concurrent tasks, their threads named after the service.
 */
public class ConcurrentServiceContainer {

    private ConcurrentServiceContainer() {
    }

    /** A pool of poolSize threads, named "name-1", "name-2"... */
    public static ExecutorService create(String name, int poolSize) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(poolSize, runnable -> new Thread(runnable, name + "-" + count.incrementAndGet()));
    }
}
