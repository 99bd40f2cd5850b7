/*
 * Worker for TaskQueue that prepares a Looper, hands the queue a Handler bound to it, marks the
 * queue running and releases the ready latch. It then processes posted tasks, and any Throwable
 * that escapes is logged and ends the thread.
 */
package app.taskqueue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TaskQueueThread extends Thread {
    private final TaskQueue queue;

    public TaskQueueThread(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            queue.setHandler(new Handler());
            queue.setRunning(true);

            // Notify the queue that the thread is ready
            queue.getReadyLatch().countDown();

            Looper.loop();
        } catch (Throwable t) {
            Log.e("BXCF", "Worker thread halted due to an error", t);
        }
    }
}
