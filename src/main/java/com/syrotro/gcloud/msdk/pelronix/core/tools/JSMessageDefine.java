/*
 * Gives each lifecycle event the fixed numeric id used for it in messages to the scripts.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

public class JSMessageDefine {
    /**
     * Lifecycle events as the scripts know them by id.
     */
    public enum LifeCycleMethod {
        /**
         * The ids are set by hand and do not follow ILifeCycle's order, so use getValue and not
         * ordinal().
         */
        ON_CREATE(1),
        ON_ACTIVITY_CREATED(2),
        ON_ACTIVITY_STARTED(3),
        ON_ACTIVITY_RESUMED(4),
        ON_ACTIVITY_PAUSED(5),
        ON_ACTIVITY_STOPPED(6),
        ON_ACTIVITY_SAVE_INSTANCE_STATE(7),
        ON_ACTIVITY_DESTROYED(8),
        ON_ACTIVITY_RESULT(9),
        ON_NEW_INTENT(10),
        ON_RECEIVE_INTENT(11),
        ON_REQUEST_PERMISSIONS_RESULT(12);

        /**
         * Stored as a long, though every id fits in an int.
         */
        private final long value;

        LifeCycleMethod(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
