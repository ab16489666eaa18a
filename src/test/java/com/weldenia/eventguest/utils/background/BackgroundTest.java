/*
 * Checks the background task helpers under Robolectric. Results, errors and action completions
 * must reach their callbacks on the main looper. Tags and cancelling must remove tasks from
 * Background's lookup, and an executor's default callback must be used when none is given. Blocked
 * calls signal the running semaphore as they start and then wait on a latch, so a test can hold
 * tasks pending while it checks has and getTask.
 */
package com.weldenia.eventguest.utils.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Callbacks add here; a result or completion seen off the main looper is stored as a marker
     * string, so the equality checks fail.
     */
    private final List<Object> delivered = new ArrayList<>();
    /**
     * Starts with no permits; each blocked call releases one as it begins, so tryAcquire(2)
     * returns once two calls are running.
     */
    private final Semaphore running = new Semaphore(0);
    private final Call.Callback<Object> record = new Call.Callback<Object>() {
        @Override
        public void onResult(Object result) {
            delivered.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off the main thread");
        }

        @Override
        public void onError(Exception e) {
            delivered.add(e);
        }
    };

    /**
     * Robolectric runs posted main-looper work only when idled, so this sleeps and idles up to
     * 1000 times, about 5 s, until count deliveries arrive; a delivery beyond count also fails the
     * final check.
     */
    private void waitForDeliveries(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && delivered.size() < count; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, delivered.size());
    }

    /** A call that waits for the latch, then answers. */
    private Call<Object> blocked(CountDownLatch latch, List<String> done) {
        return () -> {
            running.release();
            // The timed await returns after 5 s even when the latch is never opened, so the
            // threads still end.
            latch.await(5, TimeUnit.SECONDS);
            done.add("work");
            return "late";
        };
    }

    @Test
    public void resultsAndErrorsReachTheirCallbackOnTheMainThread() throws Exception {
        Background.<Object>execute(() -> "answer").forCallback(record);
        waitForDeliveries(1);
        assertEquals("answer", delivered.get(0));

        IllegalStateException failure = new IllegalStateException("down");
        // The very instance thrown is expected at onError, not a wrapper.
        Background.forUi().<Object>execute(() -> { throw failure; }).forCallback(record);
        waitForDeliveries(2);
        assertSame(failure, delivered.get(1));

        Background.execute(() -> { }).forCallback(new Action.NoErrorCallback() {
            @Override
            public void onResult() {
                delivered.add(Looper.myLooper() == Looper.getMainLooper() ? "action" : "off the main thread");
            }
        });
        waitForDeliveries(3);
        assertEquals("action", delivered.get(2));
    }

    @Test
    public void tagsCancelAndLookUpPendingTasks() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // Synchronized because the blocked calls add to it from background threads.
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        Call<Object> tagged = blocked(latch, done);
        CallTask<Object> task = Background.execute(tagged).forCallback(record).withTag("screen");
        Call<Object> kept = blocked(latch, done);
        Background.execute(kept).forCallback(record).withTag("other");
        Action action = () -> latch.await(5, TimeUnit.SECONDS);
        ActionTask actionTask = Background.execute(action);
        // Both calls run before they are cancelled: a cancelled task that has not started never runs.
        assertTrue(running.tryAcquire(2, 5, TimeUnit.SECONDS));

        assertTrue(Background.has(tagged));
        assertSame(task, Background.getTask(tagged));
        assertSame(actionTask, Background.getTask(action));

        // Cancelling by tag drops the task from the lookup at once, even though its call is still
        // running.
        Background.cancelTasksWithTag("screen");
        assertFalse(Background.has(tagged));
        assertNull(Background.getTask(tagged));
        assertTrue(Background.has(kept));

        // Only the callbacks are removed; the task stays pending.
        Background.removeCallbacksWithTag("other");
        assertTrue(Background.has(kept));

        actionTask.cancel();
        assertFalse(Background.has(action));

        // Opening the latch lets both running calls finish, the cancelled one too. Neither
        // delivers, since one is cancelled and the other has lost its callbacks, and the kept task
        // leaves the lookup once done.
        latch.countDown();
        for (int i = 0; i < 1000 && (done.size() < 2 || Background.has(kept)); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, done.size());
        assertFalse(Background.has(kept));
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void cancelAllDropsEveryPendingTask() {
        CountDownLatch latch = new CountDownLatch(1);
        Call<Object> first = blocked(latch, new ArrayList<>());
        Call<Object> second = blocked(latch, new ArrayList<>());
        Background.execute(first);
        Background.execute(second).cancel();
        assertTrue(Background.has(first));
        assertFalse(Background.has(second));
        Background.cancelAll();
        assertFalse(Background.has(first));
        // Opened last so the blocked threads end without waiting out their 5 s.
        latch.countDown();
    }

    @Test
    public void executorDefaultCallbackIsUsedWhenNoneIsGiven() throws Exception {
        Background.Executor executor = new Background.Executor(Executors.newSingleThreadExecutor(), 100);
        executor.setDefaultCallCallback(record);
        // No callback is passed, so the result is expected at the default set above.
        executor.execute(() -> "by default");
        waitForDeliveries(1);
        assertEquals("by default", delivered.get(0));
    }
}
