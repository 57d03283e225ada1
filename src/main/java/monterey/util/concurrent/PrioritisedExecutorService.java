/*
 * Executor contract: submit a callable under a priority and get a listenable future.
 */
package monterey.util.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

public interface PrioritisedExecutorService<P> {

    <T> ListenableFuture<T> submit(P priority, Callable<T> task);
}
