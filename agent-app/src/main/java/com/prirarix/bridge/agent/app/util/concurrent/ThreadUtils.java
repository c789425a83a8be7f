package com.prirarix.bridge.agent.app.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 共享线程池
 * <p>
 * The threads are daemon threads, so they do not keep the JVM alive.
 */
public class ThreadUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadUtils.class);

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(threadFactory("agent-pool-"));

    private static final ScheduledExecutorService SCHEDULER =
            Executors.newScheduledThreadPool(2, threadFactory("agent-schedule-"));

    private static ThreadFactory threadFactory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs the task on the shared pool. An exception it throws is logged (and kept in the
     * Future).
     */
    public static Future<?> run(Runnable runnable) {
        return EXECUTOR.submit(() -> {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                LOGGER.error("", e);
                throw e;
            }
        });
    }

    /**
     * Sleeps; an interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return SCHEDULER.scheduleAtFixedRate(() -> {
            // An exception would cancel the schedule, so it is logged instead.
            try {
                runnable.run();
            } catch (RuntimeException e) {
                LOGGER.error("", e);
            }
        }, initialDelay, period, unit);
    }
}
