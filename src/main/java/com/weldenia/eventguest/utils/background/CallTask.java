/*
 * Handle returned when a Call is scheduled; it mirrors ActionTask but carries a typed result. It
 * stores the call, an optional callback and a tag. privateTask wraps them so Background can run
 * the call off the main thread, then pass the result or exception to the callback present at
 * delivery time. Nothing is delivered once the callback has been removed.
 */
package com.weldenia.eventguest.utils.background;

public class CallTask<R> implements Background.Task<R> {
    final Call<R> call;
    Call.Callback<R> callback;
    Object tag;

    CallTask(Call<R> call) {
        this.call = call;
    }

    public CallTask<R> forCallback(Call.Callback<R> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void removeCallback() {
        this.callback = null;
    }

    public CallTask<R> withTag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public Object getTag() {
        return this.tag;
    }

    public void cancel() {
        Background.cancelTask(this);
    }

    @Override
    public Background.PrivateTask<R> privateTask() {
        return new Background.PrivateTask<R>() {
            @Override
            public R call() throws Exception {
                return call.call();
            }

            @Override
            public void onResult(R result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public Object getLogObject() {
                return call;
            }

            // Compares against the wrapped call, so Background.has and getTask can find this task
            // from the Call instance itself.
            @Override
            public boolean equals(Object object) {
                return call.equals(object);
            }

            @Override
            public int hashCode() {
                return call.hashCode();
            }
        };
    }
}
