/*
 * Extends BigArrays so that each breaker adjustment is also charged to the search task bound
 * through updateTask. Once that task's running byte total reaches the IsolatorService per-task
 * limit, the task is handed to IsolatorService.registerIsolate for possible cancellation. The task
 * field is volatile because updateTask can swap it while allocations run, and all task accounting
 * is skipped while the isolator is disabled.
 */
package org.elasticsearch.common.util;

import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.search.IsolatorService;
import org.elasticsearch.tasks.CancellableTask;

public class BigArraysTaskLevel extends BigArrays {
    private volatile CancellableTask task;
    private final IsolatorService isolatorService;

    public BigArraysTaskLevel(PageCacheRecycler recycler, CircuitBreakerService breakerService,
                              String breakerName, IsolatorService isolatorService) {
        super(recycler, breakerService, breakerName);
        this.isolatorService = isolatorService;
    }

    @Override
    public void adjustBreaker(long delta, boolean isDataAlreadyCreated) {
        // The parent call runs first, so if it throws, the bytes are never added to the task.
        super.adjustBreaker(delta, isDataAlreadyCreated);
        if (isolatorService.isEnabled() && task != null) {
            // A negative delta from released memory lowers the task's total, and the total
            // returned by addBytes is checked on every adjustment.
            checkTaskBytes(task.addBytes(delta));
        }
    }

    protected void checkTaskBytes(long taskUsedBytes) {
        // Uses >=, so with the 50mb default a task whose total lands exactly on 50mb is already
        // registered.
        if (taskUsedBytes >= isolatorService.getTaskMemLimit()) {
            String reason = String.format("task memory out of limit, used: %s, limit: %s",
                                            new ByteSizeValue(taskUsedBytes),
                                            new ByteSizeValue(isolatorService.getTaskMemLimit()));
            isolatorService.registerIsolate(task, reason);
        }
    }

    /**
     * Drops the previous task from the pool before binding the new one, so the pool does not keep
     * a task this instance no longer charges.
     */
    public void updateTask(CancellableTask task) {
        if (isolatorService.isEnabled()) {
            isolatorService.unregisterIsolate(this.task);
        }
        this.task = task;
    }
}
