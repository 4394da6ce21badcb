// Stand-in for Minecraft 1.20.1's net.minecraft.util.thread.BlockableEventLoop: only what Polis calls.
// Tasks queue up until the owner (the host) drains them on its own thread with runAllTasks.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    protected BlockableEventLoop(String name) {}

    /**
     * Always queues; Minecraft runs the task at once when already on its own thread.
     */
    @Override public void execute(Runnable task) { pending.add(task); }

    /** tell */
    public void m_6937_(R task) { pending.add(task); }

    /** runAllTasks: runs what was queued, including what those tasks queue. */
    public void m_18699_() {
        for (Runnable task; (task = pending.poll()) != null; ) task.run();
    }

    /** Tasks waiting to run. */
    public int pendingTasks() { return pending.size(); }
}
