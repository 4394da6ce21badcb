// Stand-in for Minecraft 1.20.1's net.minecraft.Util: only what Polis calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger(1);
    /**
     * A fixed pool of plain daemon threads, capped at seven, where the game builds a ForkJoinPool.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), task -> {
                Thread t = new Thread(task, "Worker-Main-" + WORKERS.getAndIncrement());
                t.setDaemon(true);
                return t;
            });

    private Util() {}

    /** getMillis: monotonic milliseconds. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    /** backgroundExecutor */
    public static ExecutorService m_183992_() { return BACKGROUND; }
}
