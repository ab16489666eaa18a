/*
 * Background work unit producing a result of type R, with callbacks for the result or a failure;
 * the NoError variants print failure stack traces and ignore results.
 */
package com.weldenia.eventguest.utils.background;

public interface Call<R> {
    R call() throws Exception;

    interface Callback<R> {
        void onResult(R result);
        void onError(Exception e);
    }

    abstract class NoErrorCallback<R> implements Callback<R> {
        @Override
        public void onError(Exception e) {
            e.printStackTrace();
        }
    }

    class NoErrorDefaultCallback<R> extends NoErrorCallback<R> {
        @Override
        public void onResult(R result) {
            //do nothing
        }
    }
}
