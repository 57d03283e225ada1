/*
 * Wraps a source future; setPreCompleteCallback adds a listener that runs the caller's callback
 * and then copies the source's result or failure into this future.
 */
package monterey.util.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Completes when its source does, once the pre-complete callback has run, so that whoever waits
 * on this future sees the callback's effects.
 */
public class FastCallbackFuture<T> extends AbstractFuture<T> {

    private final ListenableFuture<T> source;

    public FastCallbackFuture(ListenableFuture<T> source) {
        this.source = Preconditions.checkNotNull(source, "source");
    }

    /**
     * Until this is called, nothing completes this future. If it is called twice, two listeners
     * are added, and the second set or setException has no effect on a future that is already
     * complete.
     */
    public void setPreCompleteCallback(final FutureCallback<? super T> callback) {
        Futures.addCallback(source, new FutureCallback<T>() {
            @Override public void onSuccess(T result) {
                try {
                    callback.onSuccess(result);
                } finally {
                    set(result);
                }
            }
            @Override public void onFailure(Throwable t) {
                try {
                    callback.onFailure(t);
                } finally {
                    setException(t);
                }
            }});
    }
}
