/*
 * Background work unit with no result, plus callbacks for completion or failure; the NoError
 * variants print the failure's stack trace and ignore success.
 */
package com.weldenia.eventguest.utils.background;

public interface Action {
    void run() throws Exception;

    interface Callback {
        void onResult();
        void onError(Exception e);
    }

    abstract class NoErrorCallback implements Callback {
        @Override
        public void onError(Exception e) {
            e.printStackTrace();
        }
    }

    class NoErrorDefaultCallback extends NoErrorCallback {
        @Override
        public void onResult() {
            //do nothing
        }
    }
}
