// Stand-in for Google Play services' TaskCompletionSource: listeners run on the completing thread, or at once when
// the task is already complete.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {
    private final StandInTask task = new StandInTask();

    public Task<TResult> getTask() {
        return task;
    }

    /**
     * A second setResult or setException is silently ignored here, whereas Play services throws
     * IllegalStateException.
     */
    public void setResult(TResult result) {
        task.complete(result, null, false);
    }

    public void setException(Exception exception) {
        task.complete(null, exception, false);
    }

    public boolean trySetCanceled() {
        return task.complete(null, null, true);
    }

    private final class StandInTask extends Task<TResult> {
        private boolean complete;
        private boolean canceled;
        private TResult result;
        private Exception exception;
        private final List<Runnable> listeners = new ArrayList<>();

        synchronized boolean complete(TResult value, Exception failure, boolean cancel) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = failure;
            canceled = cancel;
            for (Runnable listener : listeners) listener.run();
            listeners.clear();
            return true;
        }

        private synchronized Task<TResult> whenComplete(Runnable listener) {
            if (complete) listener.run(); else listeners.add(listener);
            return this;
        }

        @Override public synchronized boolean isComplete() { return complete; }

        @Override public synchronized boolean isSuccessful() { return complete && !canceled && exception == null; }

        @Override public synchronized boolean isCanceled() { return canceled; }

        /**
         * Here an incomplete or canceled task returns null, and a failure is wrapped in
         * IllegalStateException. Play services instead throws IllegalStateException,
         * CancellationException or RuntimeExecutionException for those cases.
         */
        @Override public synchronized TResult getResult() {
            if (exception != null) throw new IllegalStateException(exception);
            return result;
        }

        @Override public synchronized Exception getException() { return exception; }

        @Override public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            return whenComplete(() -> { if (isSuccessful()) listener.onSuccess(result); });
        }

        @Override public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            return whenComplete(() -> { if (exception != null) listener.onFailure(exception); });
        }

        @Override public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
            return whenComplete(() -> { if (canceled) listener.onCanceled(); });
        }
    }
}
