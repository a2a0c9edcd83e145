// Stand-in for Minecraft 1.21.1's net.minecraft.util.thread.ThreadExecutor (intermediary class_1255):
// runs tasks on its thread: at once there, queued from elsewhere.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for ThreadExecutor. */
public abstract class class_1255<R extends Runnable> implements java.util.concurrent.Executor {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread thread = Thread.currentThread();

    public boolean method_18854() { return Thread.currentThread() == thread; } // isOnThread

    /** Stand-in only: the thread that owns this executor. */
    public void setThread(Thread t) { thread = t; }

    @Override
    public void execute(Runnable task) {
        if (method_18854()) task.run();
        else tasks.add(task);
    }

    /** Runs the queued tasks; returns how many ran. */
    public int method_5383() { // runTasks
        int n = 0;
        for (Runnable r; (r = tasks.poll()) != null; n++) r.run();
        return n;
    }
}
