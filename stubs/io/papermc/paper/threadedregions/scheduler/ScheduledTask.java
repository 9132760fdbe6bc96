// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    /**
     * Folia's CancelledState has more values than this one.
     */
    enum CancelledState { CANCELLED_BY_CALLER }
}
