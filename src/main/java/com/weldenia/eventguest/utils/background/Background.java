/*
 * Runs Call and Action work through Android AsyncTask on one of two executors, and keeps each
 * pending task in a shared list so it can be found, cancelled or detached from its callback. An
 * Executor wraps the work in a CallTask or ActionTask, registers a CustomAsyncTask in that list
 * and starts it. The work runs off the main thread, then its result or exception goes to the
 * callback and the entry is removed. In debug mode each task is timed, and overruns are printed
 * with the stack of the code that scheduled it.
 */
package com.weldenia.eventguest.utils.background;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.weldenia.eventguest.utils.Filter;
import com.weldenia.eventguest.utils.ListUtils;
import com.weldenia.eventguest.utils.WSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class Background {
    /**
     * Loops lock this list explicitly because iterating a synchronized list is not atomic. Entries
     * leave it through onPostExecute or cancel.
     */
    private static final List<CustomAsyncTask> ASYNC_TASKS = Collections.synchronizedList(new ArrayList<CustomAsyncTask>());
    /**
     * Work sent through forUi runs one task at a time, in submission order, on a single thread
     * with a 200 ms budget. Network work shares AsyncTask's pool with a 10000 ms budget, and both
     * budgets are only checked in debug mode.
     */
    private static final Executor UI_EXECUTOR = new Executor(Executors.newSingleThreadExecutor(), 200);
    private static final Executor NETWORK_EXECUTOR = new Executor(AsyncTask.THREAD_POOL_EXECUTOR, 10000);

    /**
     * Read when a task is created, so toggling it affects only later tasks.
     */
    private static boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static <R> CallTask<R> execute(Call<R> call) {
        return NETWORK_EXECUTOR.execute(call);
    }

    public static ActionTask execute(Action action) {
        return NETWORK_EXECUTOR.execute(action);
    }

    public static Executor forUi() {
        return UI_EXECUTOR;
    }

    public static Executor withNetwork() {
        return NETWORK_EXECUTOR;
    }

    public static void cancelTasksWithTag(@NonNull Object tag) {
        synchronized (ASYNC_TASKS) {
            // Walks backwards because each cancel removes the current entry, which would make a
            // forward loop skip the next one.
            for (int i=ASYNC_TASKS.size()-1; i>=0; i--) {
                CustomAsyncTask asyncTask = ASYNC_TASKS.get(i);
                if (tag.equals(asyncTask.task.getTag())) {
                    asyncTask.cancel();
                }
            }
        }
    }

    /**
     * CallTask and ActionTask do not override equals, so only the exact handle returned at
     * scheduling matches. An unknown or finished task is ignored.
     */
    public static void cancelTask(Task<?> task) {
        synchronized (ASYNC_TASKS) {
            CustomAsyncTask asyncTask = ListUtils.getMatching(ASYNC_TASKS, new Filter<CustomAsyncTask>() {
                @Override
                public boolean isMatching(CustomAsyncTask element) {
                    return element.task.equals(task);
                }
            });
            if (asyncTask != null) {
                asyncTask.cancel();
            }
        }
    }

    /**
     * Detaches the callbacks but lets the work keep running and stay listed until it completes.
     */
    public static void removeCallbacksWithTag(@NonNull Object tag) {
        synchronized (ASYNC_TASKS) {
            for (CustomAsyncTask asyncTask : ASYNC_TASKS) {
                if (tag.equals(asyncTask.task.getTag())) {
                    asyncTask.task.removeCallback();
                }
            }
        }
    }

    public static void cancelAll() {
        synchronized (ASYNC_TASKS) {
            for (int i=ASYNC_TASKS.size()-1; i>=0; i--) {
                CustomAsyncTask asyncTask = ASYNC_TASKS.get(i);
                asyncTask.cancel();
            }
        }
    }

    /**
     * Matches when the action equals the one wrapped by a pending task, because the adapter's
     * equals delegates to it; a fresh adapter is built for each comparison.
     */
    public static boolean has(final Action action) {
        return ListUtils.contains(ASYNC_TASKS, new Filter<CustomAsyncTask>() {
            @Override
            public boolean isMatching(CustomAsyncTask customAsyncTask) {
                return customAsyncTask.task.privateTask().equals(action);
            }
        });
    }

    public static boolean has(final Call call) {
        return ListUtils.contains(ASYNC_TASKS, new Filter<CustomAsyncTask>() {
            @Override
            public boolean isMatching(CustomAsyncTask customAsyncTask) {
                return customAsyncTask.task.privateTask().equals(call);
            }
        });
    }

    public static ActionTask getTask(final Action action) {
        CustomAsyncTask customAsyncTask = ListUtils.getMatching(ASYNC_TASKS, new Filter<CustomAsyncTask>() {
            @Override
            public boolean isMatching(CustomAsyncTask customAsyncTask) {
                return customAsyncTask.task.privateTask().equals(action);
            }
        });
        // Returns the first pending handle for this action, or null once it has finished or been
        // cancelled.
        return customAsyncTask != null ? (ActionTask) customAsyncTask.task : null;
    }

    public static <T> CallTask<T> getTask(final Call<T> call) {
        CustomAsyncTask customAsyncTask = ListUtils.getMatching(ASYNC_TASKS, new Filter<CustomAsyncTask>() {
            @Override
            public boolean isMatching(CustomAsyncTask customAsyncTask) {
                return customAsyncTask.task.privateTask().equals(call);
            }
        });
        return customAsyncTask != null ? (CallTask<T>) customAsyncTask.task : null;
    }

    interface Task<R> {
        PrivateTask<R> privateTask();

        void removeCallback();

        Object getTag();
    }


    interface PrivateTask<R> {
        R call() throws Exception;

        void onResult(R result);

        void onError(Exception e);

        Object getLogObject();
    }


    /**
     * Holds one Task while it runs. result and exception are written on the worker thread in
     * doInBackground and read on the main thread in onPostExecute, which AsyncTask runs
     * afterwards.
     */
    private static class CustomAsyncTask<R> extends AsyncTask<Void, Void, Void> {
        private Task<R> task;
        private R result;
        private Exception exception;
        private boolean debug;
        private long maxAllowedTime;
        private long startTime;
        private StackTraceElement[] stackTrace;

        public CustomAsyncTask(Task<R> task, boolean debug, long maxAllowedTime) {
            this.task = task;
            this.debug = debug;
            this.maxAllowedTime = maxAllowedTime;
            // The creation trace is captured only in debug mode, where logDuration uses it.
            if (debug) {
                stackTrace = getTaskCreationStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            debugStart();
            try {
                result = task.privateTask().call();
            } catch (Exception e) {
                WSLog.e(task.privateTask().getLogObject(), e);
                exception = e;
            }
            debugEnd();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (exception != null) {
                task.privateTask().onError(exception);
            } else {
                task.privateTask().onResult(result);
            }
            // Removal comes after delivery, so a callback running here still sees the task as
            // pending.
            ASYNC_TASKS.remove(this);
        }

        /**
         * Clears the callback first, then cancels without interrupting. AsyncTask then skips
         * onPostExecute, so the entry is removed here instead.
         */
        private void cancel() {
            task.removeCallback();
            cancel(false);
            ASYNC_TASKS.remove(this);
        }

        private void debugStart() {
            if (debug) {
                startTime = System.currentTimeMillis();
            }
        }

        private StackTraceElement[] getTaskCreationStackTrace() {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int start = 0;
            // Keeps the last, outermost frame whose class lies in this package, so the trace
            // starts at the scheduling entry point, such as Background.execute, followed by the
            // caller's frames. With no match, start stays 0 and the full trace is kept.
            for (int i=0; i<stackTrace.length; ++i) {
                if (isBackgroundTrace(stackTrace[i])) {
                    start = i;
                }
            }

            int newStackTraceSize = stackTrace.length-start;
            StackTraceElement[] result = new StackTraceElement[newStackTraceSize];
            System.arraycopy(stackTrace, start, result, 0, newStackTraceSize);
            return result;
        }

        private boolean isBackgroundTrace(StackTraceElement stackTraceElement) {
            return stackTraceElement.getClassName().contains(getClass().getPackage().getName());
        }

        private void debugEnd() {
            if (debug) {
                logDuration();
            }
        }

        private void logDuration() {
            long duration = System.currentTimeMillis() - startTime;
            WSLog.d(this, "Background task duration (%s) : %d ms", task.privateTask().getLogObject(), duration);
            // An overrun is printed, not thrown. With the 10000 ms network budget, a task taking
            // 12000 ms prints a warning whose stack shows where it was scheduled.
            if (duration > maxAllowedTime) {
                Throwable throwable = new Throwable(String.format("Background task (%s) is too long !", task.privateTask().getLogObject()));
                throwable.setStackTrace(stackTrace);
                throwable.printStackTrace();
            }
        }
    }

    public static class Executor {
        private java.util.concurrent.Executor executor;
        private Call.Callback defaultCallCallback;
        private Action.Callback defaultActionCallback;
        /**
         * Copied into each CustomAsyncTask at creation, so changing it leaves tasks already
         * started unaffected.
         */
        private long maxAllowedDuration;

        public Executor(java.util.concurrent.Executor executor, long maxAllowedDuration) {
            this.executor = executor;
            this.maxAllowedDuration = maxAllowedDuration;
        }

        public void setDefaultCallCallback(Call.Callback defaultCallCallback) {
            this.defaultCallCallback = defaultCallCallback;
        }

        public void setDefaultActionCallback(Action.Callback defaultActionCallback) {
            this.defaultActionCallback = defaultActionCallback;
        }

        public long getMaxAllowedDuration() {
            return maxAllowedDuration;
        }

        public void setMaxAllowedDuration(long maxAllowedDuration) {
            this.maxAllowedDuration = maxAllowedDuration;
        }

        public <R> CallTask<R> execute(Call<R> call) {
            CallTask<R> task = new CallTask<>(call);
            // Starts from the default callback, which the caller may replace through forCallback
            // on the returned handle before the work completes.
            task.callback = defaultCallCallback;
            CustomAsyncTask<R> customAsyncTask = new CustomAsyncTask<>(task, debug, getMaxAllowedDuration());
            // Registered before starting, so the task can be found or cancelled at once and the
            // removal in onPostExecute finds it.
            ASYNC_TASKS.add(customAsyncTask);
            customAsyncTask.executeOnExecutor(executor);
            return task;
        }

        public ActionTask execute(Action action) {
            ActionTask task = new ActionTask(action);
            task.callback = defaultActionCallback;
            CustomAsyncTask<Void> customAsyncTask = new CustomAsyncTask<>(task, debug, getMaxAllowedDuration());
            ASYNC_TASKS.add(customAsyncTask);
            customAsyncTask.executeOnExecutor(executor);
            return task;
        }
    }
}
