/*
 * Hands out executors that share one thread pool and one queue-size counter. Each executor keeps
 * its own priority queue and has at most one runTasks loop on the pool at a time, so its tasks
 * never overlap. submit queues a task under the executor's lock and starts a loop only when none
 * is running; the loop clears running under that same lock when it finds the queue empty, so a
 * task added meanwhile is never left without a loop.
 */
package monterey.util.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Makes executors that each run their tasks one at a time on a shared pool: higher priority
 * (lower in the priority's order) first, and in order of submission within a priority.
 */
public class PooledPrioritisedSingleThreadedExecutorFactory<P extends Comparable<P>> {

    private static final Logger LOG = new LoggerFactory().getLogger(PooledPrioritisedSingleThreadedExecutorFactory.class);

    private final ExecutorService pool;
    private final P defaultPriority;
    /**
     * Counts tasks queued but not yet taken, across all the executors this factory made.
     */
    private final AtomicInteger queueSize = new AtomicInteger();
    /**
     * Shared counter that gives each task a submission number, used to break ties within a
     * priority.
     */
    private final AtomicLong sequence = new AtomicLong();

    public PooledPrioritisedSingleThreadedExecutorFactory(ExecutorService pool, P defaultPriority) {
        this.pool = Preconditions.checkNotNull(pool, "pool");
        this.defaultPriority = Preconditions.checkNotNull(defaultPriority, "defaultPriority");
    }

    public PrioritisedExecutorService<P> newExecutor(final String name) {
        return new PrioritisedExecutorService<P>() {
            private final PriorityQueue<Task> tasks = new PriorityQueue<Task>();
            private boolean running;

            @Override
            public <T> ListenableFuture<T> submit(P priority, final Callable<T> callable) {
                // A failure is logged with the executor's name and rethrown, so the future still
                // fails with it.
                ListenableFutureTask<T> future = ListenableFutureTask.create(() -> {
                    try {
                        return callable.call();
                    } catch (Exception e) {
                        LOG.warn(e, "Task failed in executor %s", name);
                        throw e;
                    }
                });
                synchronized (this) {
                    // A null priority falls back to the default given to the factory.
                    tasks.add(new Task(priority != null ? priority : defaultPriority, future));
                    queueSize.incrementAndGet();
                    if (!running) {
                        running = true;
                        pool.execute(this::runTasks);
                    }
                }
                return future;
            }

            private void runTasks() {
                while (true) {
                    Task next;
                    synchronized (this) {
                        next = tasks.poll();
                        if (next == null) {
                            running = false;
                            return;
                        }
                    }
                    // Decremented outside the lock, so getQueueSize may briefly lag while tasks
                    // are taken.
                    queueSize.decrementAndGet();
                    // The task runs outside the lock, so it may submit to this same executor;
                    // ListenableFutureTask keeps any exception in its future, so the loop goes on.
                    next.runnable.run();
                }
            }
        };
    }

    /**
     * @return the number of tasks waiting, in all executors
     */
    public int getQueueSize() {
        return queueSize.get();
    }

    public void shutdownAllNow() {
        // Shuts down the shared pool for every executor made by this factory.
        pool.shutdownNow();
    }

    private class Task implements Comparable<Task> {
        private final P priority;
        private final long order = sequence.incrementAndGet();
        private final Runnable runnable;

        Task(P priority, Runnable runnable) {
            this.priority = priority;
            this.runnable = runnable;
        }

        @Override
        public int compareTo(Task other) {
            int result = priority.compareTo(other.priority);
            // With an enum priority such as ActorTaskPriority, the declaration order decides: a
            // CONTROLPLANE_TASK submitted after three queued DATAPLANE_TASKs runs next, and tasks
            // of equal priority go in submission order.
            return result != 0 ? result : Long.compare(order, other.order);
        }
    }
}
