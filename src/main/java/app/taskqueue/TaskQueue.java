/*
 * Single worker thread with an Android Looper that runs posted Runnables one at a time, in posting
 * order. The constructor names and starts a TaskQueueThread, then blocks on a latch until that
 * thread has created its Handler and marked the queue running, or until 5 seconds pass. enqueue
 * posts to that Handler and refuses work while the running flag is false.
 */
package app.taskqueue;

import android.os.Handler;

import app.text.TextBuilder;

import io.boxcar.push.dispatch.TaskQueueException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskQueue {
    /**
     * Shared across instances so thread names are distinct: TASK_QUEUE_0, TASK_QUEUE_1 and so on.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final int id;
    private boolean running = false;
    private Thread thread;
    private Handler handler;
    private CountDownLatch readyLatch;

    public TaskQueue() throws InterruptedException {
        thread = new TaskQueueThread(this);
        id = idCounter.getAndIncrement();
        thread.setName(TextBuilder.startBuilder("TASK_QUEUE_").append(id).toString());
        start();
    }

    /**
     * Called from the worker thread before it releases the ready latch.
     */
    Handler setHandler(Handler handler) {
        this.handler = handler;
        return this.handler;
    }

    public Handler getHandler() {
        synchronized (this) {
            return handler;
        }
    }

    public boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }

    public void ensureStarted() throws InterruptedException {
        synchronized (this) {
            if (!running) {
                start();
            }
        }
    }

    boolean setRunning(boolean running) {
        this.running = running;
        return this.running;
    }

    CountDownLatch getReadyLatch() {
        return readyLatch;
    }

    public void enqueue(Runnable runnable) throws TaskQueueException {
        synchronized (this) {
            if (!running) {
                throw new TaskQueueException("Queue is not running");
            }
            getHandler().post(runnable);
        }
    }

    // Starts the worker thread and waits up to 5 seconds for its looper to be ready
    public final void start() throws InterruptedException {
        readyLatch = new CountDownLatch(1);
        thread.start();
        // If the worker is not ready within 5 seconds, start returns anyway with running possibly
        // still false, and enqueue then throws.
        readyLatch.await(5, TimeUnit.SECONDS);
    }
}
