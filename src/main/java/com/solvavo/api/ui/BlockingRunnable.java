package com.solvavo.api.ui;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a task posted to the main thread and lets the posting thread wait for it. An error the task
 * throws is thrown again in the waiting thread.
 */
public final class BlockingRunnable implements Runnable {
    private final Runnable task;
    private final CountDownLatch done = new CountDownLatch(1);
    private RuntimeException error;

    public BlockingRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            error = e;
        } finally {
            done.countDown();
        }
    }

    public void waitForCompletion() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (error != null) {
            throw error;
        }
    }
}
