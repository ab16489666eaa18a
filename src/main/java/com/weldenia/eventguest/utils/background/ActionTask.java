/*
 * Handle returned when an Action is scheduled. It holds the action, an optional callback and a tag
 * that is used for bulk cancellation. privateTask builds an adapter that runs the action, returns
 * null, and passes completion to whatever callback is set at that moment. The adapter's equality
 * and hash follow the wrapped action, which lets Background find a task from its action.
 */
package com.weldenia.eventguest.utils.background;

public class ActionTask implements Background.Task<Void> {
    final Action action;
    Action.Callback callback;
    Object tag;

    ActionTask(Action action) {
        this.action = action;
    }

    /**
     * Replaces the executor's default callback; the callback is read only when the result is
     * delivered.
     */
    public ActionTask forCallback(Action.Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void removeCallback() {
        this.callback = null;
    }

    public ActionTask withTag(Object tag) {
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
    public Background.PrivateTask<Void> privateTask() {
        return new Background.PrivateTask<Void>() {
            @Override
            public Void call() throws Exception {
                action.run();
                return null;
            }

            @Override
            public void onResult(Void result) {
                if (callback != null) {
                    callback.onResult();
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
                return action;
            }

            @Override
            public boolean equals(Object object) {
                return action.equals(object);
            }

            @Override
            public int hashCode() {
                return action.hashCode();
            }
        };
    }
}
