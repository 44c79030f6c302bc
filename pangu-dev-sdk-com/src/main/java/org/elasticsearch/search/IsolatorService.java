/*
 * Guards a node's search memory and run time with a lock-guarded pool of suspect tasks.
 * registerIsolate adds a task, called by BigArraysTaskLevel at the per-task byte limit and by the
 * periodic scan for shard tasks past the management time, but cancels it at once if adding would
 * exceed the pool byte or count limit. While enabled, the job started in doStart prunes the pool,
 * adds long-running shard tasks and cancels at most one pooled task when heap use or the pool sum
 * is over its limit. With the time limit enabled it also cancels coordinating search tasks past
 * the time limit.
 */
package org.elasticsearch.search;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksRequest;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksResponse;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.action.search.SearchTask;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.MemorySizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.monitor.jvm.JvmInfo;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.tasks.TaskManager;
import org.elasticsearch.threadpool.Scheduler;
import org.elasticsearch.threadpool.ThreadPool;

/*
    Isolator contain isolatorTasks and isolatorManagerTask.There are checking periodically for
    checking whether the task should be canceled ,and when memory used reaches the limits,
    isolatorService picks a task from isolatorTasks and cancels it.Note that a task is registered
    into isolatorTasks by BigArraysTaskLevel once it reaches single task's max used bytes.
 */
public class IsolatorService extends AbstractLifecycleComponent {
    private static final Logger logger = LogManager.getLogger(IsolatorService.class);
    private final TaskManager taskManager;
    private final ThreadPool threadPool;
    private final NodeClient client;
    /**
     * Handle of the periodic job scheduled in doStart and cancelled in doStop.
     */
    private Scheduler.Cancellable isolatorManagerTask;
    private volatile boolean enabled;
    /**
     * Fixed at construction because ISOLATOR_CHECK_GAP has no Dynamic property, so changing the
     * delay between rounds takes effect only through a new instance.
     */
    private final long isolatorManagerCheckTime;
    /**
     * Age in ms beyond which a running shard task is pulled into the pool by addLongRunSearchTask.
     */
    private volatile long isolatorTaskManagementTime;
    private volatile boolean timeLimitEnabled;
    /**
     * Age in ms beyond which a coordinating search task is cancelled, applied only while
     * timeLimitEnabled is set.
     */
    private volatile long isolatorTimeLimit;
    private volatile long isolatorTaskMemLimit;
    /**
     * Upper bound on the summed current bytes of all pooled tasks, checked both when a task is
     * registered and on every round.
     */
    private volatile long isolatorPoolMemLimit;
    /**
     * Compared against the JVM's used heap in heapMemLimitCancel.
     */
    private volatile long isolatorHeapMemLimit;
    private volatile int isolatorCountLimit;
    private volatile Strategy cancelStrategy;
    /**
     * Byte gap below which the fair comparator orders tasks by start time instead of memory.
     */
    private volatile long memoryFairRatioLimit;
    /**
     * The comparator captures cancelStrategy and memoryFairRatioLimit when it is built, so it must
     * be rebuilt whenever either of them changes.
     */
    private volatile Comparator<CancellableTask> cancelComparator;
    /**
     * Pooled tasks eligible for cancellation. Every change goes through lock, and membership tests
     * rely on the tasks' equals.
     */
    private final List<CancellableTask> isolatorTasks = new ArrayList<>();
    public static final String FAIR_SETTING = "fair";
    public final static String MEM_FIRST_SETTING = "mem-first";
    public final static String TIME_FIRST_SETTING = "time-first";
    /**
     * Accepted strategy strings, checked by validStrategy when CANCEL_STRATEGY is parsed.
     */
    public static List<String> strategyContains = new ArrayList<String>() {{
            add(FAIR_SETTING);
            add(MEM_FIRST_SETTING);
            add(TIME_FIRST_SETTING);
    }};

    public static Setting<Boolean> ISOLATOR_ENABLED = Setting.boolSetting("search.isolator.enabled",
                                            false, Property.Dynamic, Property.NodeScope);

    public static Setting<TimeValue> ISOLATOR_TASK_MANAGEMENT_TIME = Setting.positiveTimeSetting("search.isolator.time.management",
                                            TimeValue.timeValueSeconds(10), Property.Dynamic, Property.NodeScope);

    public static Setting<Boolean> ISOLATOR_TIME_LIMIT_ENABLED = Setting.boolSetting("search.isolator.time.enabled",
                                            false, Property.Dynamic, Property.NodeScope);

    public static Setting<TimeValue> ISOLATOR_TIME_LIMIT = Setting.positiveTimeSetting("search.isolator.time.limit",
                                            TimeValue.timeValueSeconds(120), Property.Dynamic, Property.NodeScope);

    /**
     * Per-task byte threshold, default 50mb, bounded between zero and the JVM heap max.
     */
    public static Setting<ByteSizeValue> ISOLATOR_TASK_MEM_LIMIT = new Setting<>("search.isolator.memory.task.limit",
                                            (s) -> "50mb", (s) -> MemorySizeValue.parseByteSizeLimit(s,
                                            "search.isolator.memory.task.limit",
                                            new ByteSizeValue(0, ByteSizeUnit.BYTES), new ByteSizeValue(JvmInfo.jvmInfo().getMem().getHeapMax().getBytes(), ByteSizeUnit.BYTES)),
                                            Property.Dynamic, Property.NodeScope);

    /**
     * Pool byte limit, default 50%, parsed by parseHeapRatio with bounds 0 and 100.
     */
    public static Setting<ByteSizeValue> ISOLATOR_POOL_MEM_LIMIT = new Setting<>("search.isolator.memory.pool.limit",
                                            (s) -> "50%", (s) -> MemorySizeValue.parseHeapRatio(s, 0, 100),
                                            Property.Dynamic, Property.NodeScope);

    public static Setting<ByteSizeValue> ISOLATOR_HEAP_MEM_LIMIT = new Setting<>("search.isolator.memory.heap.limit",
                                            (s) -> "90%", (s) -> MemorySizeValue.parseHeapRatio(s, 0, 100),
                                            Property.Dynamic, Property.NodeScope);

    /**
     * Pool size cap, default 1000 with an allowed range of 10 to 50000; reaching it makes
     * registerIsolate cancel instead of add.
     */
    public static Setting<Integer> ISOLATOR_COUNT_LIMIT = Setting.intSetting("search.isolator.count.limit",
                                            1000, 10, 50000, Property.Dynamic, Property.NodeScope);
    /**
     * Any value outside strategyContains is rejected through validStrategy, so an unknown strategy
     * fails the settings update.
     */
    public static Setting<String> CANCEL_STRATEGY = Setting.simpleString("search.isolator.strategy",
                                            FAIR_SETTING, (s) -> validStrategy(s),
                                            Property.Dynamic, Property.NodeScope);

    public static Setting<ByteSizeValue> MEMORY_FAIR_RATIO_LIMIT = new Setting<>("search.isolator.strategy.ratio",
                                            (s) -> "1%", (s) -> MemorySizeValue.parseHeapRatio(s, 0, 100),
                                            Property.Dynamic, Property.NodeScope);

    public static Setting<TimeValue> ISOLATOR_CHECK_GAP = Setting.positiveTimeSetting("search.isolator.check.time",
                                            TimeValue.timeValueSeconds(1), Property.NodeScope);

    /**
     * Guards isolatorTasks. cancelTask and getNodeResourceUsedInfo run while it is held, inside
     * registerIsolate and cancelTaskIfNeeded.
     */
    private final Lock lock = new ReentrantLock();

    public IsolatorService(Settings settings, ClusterSettings clusterSettings, TaskManager taskManager,
                           ThreadPool threadPool, NodeClient client) {
        this.taskManager = taskManager;
        this.threadPool = threadPool;
        this.client = client;
        enabled = ISOLATOR_ENABLED.get(settings);
        isolatorManagerCheckTime = ISOLATOR_CHECK_GAP.get(settings).getMillis();
        isolatorTaskManagementTime = ISOLATOR_TASK_MANAGEMENT_TIME.get(settings).getMillis();
        timeLimitEnabled = ISOLATOR_TIME_LIMIT_ENABLED.get(settings);
        isolatorTimeLimit = ISOLATOR_TIME_LIMIT.get(settings).getMillis();
        isolatorTaskMemLimit = ISOLATOR_TASK_MEM_LIMIT.get(settings).getBytes();
        isolatorPoolMemLimit = ISOLATOR_POOL_MEM_LIMIT.get(settings).getBytes();
        isolatorHeapMemLimit = ISOLATOR_HEAP_MEM_LIMIT.get(settings).getBytes();
        isolatorCountLimit = ISOLATOR_COUNT_LIMIT.get(settings);
        cancelStrategy = getCancelStrategy(CANCEL_STRATEGY.get(settings));
        memoryFairRatioLimit = MEMORY_FAIR_RATIO_LIMIT.get(settings).getBytes();
        // Called only after both cancelStrategy and memoryFairRatioLimit are read, since the
        // comparator captures their values.
        setComparator();
        // Each consumer keeps the matching volatile field in step with dynamic updates; the check
        // gap has no consumer.
        clusterSettings.addSettingsUpdateConsumer(ISOLATOR_ENABLED, this::setIsolatorEnabled);
        clusterSettings.addSettingsUpdateConsumer(ISOLATOR_TASK_MANAGEMENT_TIME, this::setIsolatorTaskManagementTime);
        clusterSettings.addSettingsUpdateConsumer(ISOLATOR_TIME_LIMIT_ENABLED, this::setTimeLimitEnabled);
        clusterSettings.addSettingsUpdateConsumer(ISOLATOR_TIME_LIMIT, this::setIsolatorTimeLimit);
        clusterSettings.addSettingsUpdateConsumer(ISOLATOR_TASK_MEM_LIMIT, this::setIsolatorTaskMemLimit);
        clusterSettings.addSettingsUpdateConsumer(ISOLATOR_POOL_MEM_LIMIT, this::setIsolatorPoolMemLimit);
        clusterSettings.addSettingsUpdateConsumer(ISOLATOR_HEAP_MEM_LIMIT, this::setIsolatorHeapMemLimit);
        clusterSettings.addSettingsUpdateConsumer(ISOLATOR_COUNT_LIMIT, this::setIsolatorCountLimit);
        clusterSettings.addSettingsUpdateConsumer(CANCEL_STRATEGY, this::setCancelStrategy);
        clusterSettings.addSettingsUpdateConsumer(MEMORY_FAIR_RATIO_LIMIT, this::setMemoryFairRatioLimit);
    }

    /**
     * Maps a setting string to a Strategy. Any unknown string falls back to FAIR with an info log
     * rather than failing.
     */
    private Strategy getCancelStrategy(String strategy) {
        switch (strategy) {
            case TIME_FIRST_SETTING:
                return Strategy.TIME_FIRST;
            case MEM_FIRST_SETTING:
                return Strategy.MEM_FIRST;
            case FAIR_SETTING:
                return Strategy.FAIR;
            default:
                logger.info(String.format("illegal cancel strategy are set: %s, use default fair strategy", strategy));
                return Strategy.FAIR;
        }
    }

    /**
     * Adds a task to the pool, or cancels it at once when the pool is already full by bytes or
     * count. Null tasks and calls made while disabled do nothing. A task that is cancelled or
     * already pooled is left alone, so repeated calls for the same task are harmless.
     */
    public void registerIsolate(CancellableTask task, String reason) {
        if (task == null || !enabled) {
            return;
        }
        lock.lock();
        try {
            // Adding a task into isolatorTasks may have concurrency problems, so we need to recheck it here.
            if (!task.isCancelled() && !isolatorTasks.contains(task)) {
                // For example, with a 2GB pool limit, 1.9GB already pooled and a 200MB task, the
                // sum is 2.1GB > 2GB, so the task is cancelled rather than added.
                if (cancelBeforeAdd(task)) {
                    String cancelReason = String.format("[cancel before add to pool] %s", getNodeResourceUsedInfo());
                    cancelTask(task, cancelReason);
                } else {
                    addTask(task, reason);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so no exception reaches the caller, such as
            // BigArraysTaskLevel.checkTaskBytes.
            logger.warn(String.format("unknown exception for register Task: %s", e));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes a task from the pool whether or not the isolator is enabled; a task not in the pool
     * leaves it unchanged. BigArraysTaskLevel.updateTask calls it for the task being replaced.
     */
    public void unregisterIsolate(CancellableTask task) {
        lock.lock();
        try {
            if (isolatorTasks.contains(task)) {
                isolatorTasks.remove(task);
            }
        } catch (Exception e) {
            logger.warn(String.format("unexpected error during remove isolated Task. %s", e));
        } finally {
            lock.unlock();
        }
    }

    /**
     * True if the task's current bytes would push the pool sum over its limit, or if the pool
     * already holds isolatorCountLimit tasks.
     */
    private boolean cancelBeforeAdd(CancellableTask task) {
        return poolMemLimitCancel(task.getSearchUsedBytes()) || isolatorCountLimitCancel();
    }

    private void setIsolatorEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // make sure the isolator pool is empty when disabled
            lock.lock();
            try {
                isolatorTasks.clear();
            } finally {
                lock.unlock();
            }
        }
    }

    private void setTimeLimitEnabled(boolean enabled) {
        this.timeLimitEnabled = enabled;
    }

    private void setIsolatorCountLimit(int countLimit) {
        this.isolatorCountLimit = countLimit;
    }

    private void setIsolatorPoolMemLimit(ByteSizeValue bytesLimit) {
        this.isolatorPoolMemLimit = bytesLimit.getBytes();
    }

    private void setIsolatorHeapMemLimit(ByteSizeValue bytesLimit) {
        this.isolatorHeapMemLimit = bytesLimit.getBytes();
    }

    /**
     * The strategy and ratio setters rebuild the comparator so that the next round uses the new
     * values.
     */
    private void setCancelStrategy(String strategy) {
        this.cancelStrategy = getCancelStrategy(strategy);
        setComparator();
    }

    private void setMemoryFairRatioLimit(ByteSizeValue memoryFairRatioLimit) {
        this.memoryFairRatioLimit = memoryFairRatioLimit.getBytes();
        setComparator();
    }

    private void setComparator() {
        this.cancelComparator = CancelTaskComparator.getComparator(this.cancelStrategy, this.memoryFairRatioLimit);
    }

    private void setIsolatorTaskMemLimit(ByteSizeValue byteSizeValue) {
        this.isolatorTaskMemLimit = byteSizeValue.getBytes();
    }

    private void setIsolatorTaskManagementTime(TimeValue timeValue) {
        this.isolatorTaskManagementTime = timeValue.getMillis();
    }

    private void setIsolatorTimeLimit(TimeValue timeValue) {
        this.isolatorTimeLimit = timeValue.getMillis();
    }

    /**
     * Validator for CANCEL_STRATEGY; throwing here rejects the value before any consumer sees it.
     */
    public static void validStrategy(String s) {
        if (!strategyContains.contains(s)) {
            throw new IllegalArgumentException(String.format("illegal value can't update [search.isolator.strategy], valid strategy are: %s", strategyContains.toString()));
        }
    }

    /**
     * Strict comparison, so a pool landing exactly on the limit does not trigger cancellation.
     * Each round calls this with 0 to test the pool as it stands.
     */
    private boolean poolMemLimitCancel(long addBytes) {
        return (getIsolatorPoolMemUsed() + addBytes) > isolatorPoolMemLimit;
    }

    /**
     * Uses the JVM's used heap from the memory MXBean, which includes objects not yet collected.
     */
    private boolean heapMemLimitCancel() {
        return getIsolatorHeapMemUsed() > isolatorHeapMemLimit;
    }

    private long getIsolatorHeapMemUsed() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    /**
     * Uses >=, so with the default 1000, once 1000 tasks are pooled the next registration cancels
     * instead of adding.
     */
    private boolean isolatorCountLimitCancel() {
        return isolatorTasks.size() >= isolatorCountLimit;
    }

    /**
     * Sums each pooled task's current bytes at call time, so the total moves as tasks allocate and
     * free; an empty pool gives 0.
     */
    private long getIsolatorPoolMemUsed() {
        return isolatorTasks.stream().map(task -> task.getSearchUsedBytes()).reduce(0L, (pre, cur) -> (pre + cur));
    }

    private void addTask(CancellableTask task, String addReason) {
        isolatorTasks.add(task);
        logger.trace(addReason);
    }

    @Override
    protected void doStart() {
        // One job runs on the management pool with a fixed delay of the check gap, so rounds do
        // not overlap. Pruning runs before adding and cancelling so that tasks that dropped below
        // the per-task limit, or were already cancelled, neither count toward the pool sum nor get
        // picked. Each block has its own catch, so a failure in the pool work does not stop the
        // time-limit check.
        isolatorManagerTask = threadPool.scheduleWithFixedDelay(() -> {
            if (enabled) {
                try {
                    cleanValidSearchTask();
                    addLongRunSearchTask();
                    cancelTaskIfNeeded();
                } catch (Exception e) {
                    logger.warn(String.format("unexpected error during manager isolator pool: %s", e));
                }
            }
            // This check is independent of enabled: the time limit applies even while the pool is
            // disabled.
            if (timeLimitEnabled) {
                try {
                    cancelLongRunSearchTask();
                } catch (Exception e) {
                    logger.warn(String.format("unexpected error during global cancelling out of time search task: %s", e));
                }
            }
        }, new TimeValue(this.isolatorManagerCheckTime, TimeUnit.MILLISECONDS), "management");
    }

    /**
     * Drops tasks whose current bytes fell below the per-task limit or that are already cancelled.
     * A shard task added only for its age but still below the limit is removed here and re-added
     * by addLongRunSearchTask later in the same round.
     */
    private void cleanValidSearchTask() {
        // The unlocked size check only saves taking the lock when the pool looks empty.
        if (isolatorTasks.size() > 0) {
            lock.lock();
            try {
                Iterator<CancellableTask> iterator = isolatorTasks.iterator();
                while (iterator.hasNext()) {
                    CancellableTask task = iterator.next();
                    if (task.getSearchUsedBytes() < getTaskMemLimit() || task.isCancelled()) {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                logger.warn(String.format("unexpected error during clean isolator pool: %s", e));
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Cancels at most one task per round, the greatest under cancelComparator, and only when the
     * pool is non-empty and either the heap or the pool sum is over its limit. If that task is
     * already cancelled, nothing is cancelled this round, and the next round's pruning removes it.
     */
    private void cancelTaskIfNeeded() {
        lock.lock();
        try {
            if (isolatorTasks.size() > 0 && (heapMemLimitCancel() || poolMemLimitCancel(0L))) {
                CancellableTask shouldCancelTask = Collections.max(isolatorTasks, cancelComparator);
                if (!shouldCancelTask.isCancelled()) {
                    String cancelReason = String.format("[isolator kill] %s", getNodeResourceUsedInfo());
                    cancelTask(shouldCancelTask, cancelReason);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private String getNodeResourceUsedInfo() {
        return String.format("cause by nodeId: %s, isolator memory limit: %s, used: %s, isolator count limit: %s, used: %s, heap mem limit: %s, used: %s",
                client.getLocalNodeId(),
                new ByteSizeValue(isolatorPoolMemLimit),
                new ByteSizeValue(getIsolatorPoolMemUsed()),
                isolatorCountLimit, isolatorTasks.size(),
                new ByteSizeValue(isolatorHeapMemLimit),
                new ByteSizeValue(getIsolatorHeapMemUsed()));
    }

    /**
     * Registers each running SearchShardTask older than the management time. registerIsolate
     * filters out duplicates and cancelled tasks, and it may cancel at once when the pool is full.
     * For example, with the 10s default, a task started 12000ms ago is registered with reason
     * "task running: 12000ms, manager limit: 10000ms".
     */
    private void addLongRunSearchTask() {
        long currentTimeMillis = System.currentTimeMillis();
        Iterator<CancellableTask> runningCancellableTasks = taskManager.getCancellableTasks().values().iterator();
        while (runningCancellableTasks.hasNext()) {
            CancellableTask longTimeTask = runningCancellableTasks.next();
            if (longTimeTask instanceof SearchShardTask && currentTimeMillis - longTimeTask.getStartTime() > this.isolatorTaskManagementTime) {
                registerIsolate(longTimeTask, String.format("task running: %sms, manager limit: %sms",
                                        currentTimeMillis - longTimeTask.getStartTime(), this.isolatorTaskManagementTime));
            }
        }
    }

    // Cancels search tasks that have been running longer than the time limit.
    private void cancelLongRunSearchTask() {
        long currentTimeMillis = System.currentTimeMillis();
        Iterator<CancellableTask> runningCancellableTasks = taskManager.getCancellableTasks().values().iterator();
        while (runningCancellableTasks.hasNext()) {
            CancellableTask longTimeTask = runningCancellableTasks.next();
            // Only SearchTask is checked here, and already-cancelled tasks are skipped. With the
            // 120s default, a task that has run for 130s is cancelled.
            if (longTimeTask instanceof SearchTask && !longTimeTask.isCancelled() && currentTimeMillis - longTimeTask.getStartTime() > this.isolatorTimeLimit) {
                String timeCancelReason = String.format("[running out of time] running: %s, limit: %s",
                                            new TimeValue(currentTimeMillis - longTimeTask.getStartTime()),
                                            new TimeValue(this.isolatorTimeLimit));
                cancelTask(longTimeTask, timeCancelReason);
            }
        }
    }

    @Override
    protected void doStop() {
        // The job is cancelled first, then both checks are turned off. setIsolatorEnabled(false)
        // clears the pool under the lock, and the loop below removes anything left.
        if (isolatorManagerTask != null) {
            isolatorManagerTask.cancel();
        }
        setIsolatorEnabled(false);
        setTimeLimitEnabled(false);
        try {
            Iterator<CancellableTask> iterator = isolatorTasks.iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        } catch (Exception e) {
            logger.warn("unexpected error during stopping isolator service: {}", e);
        }
    }

    @Override
    protected void doClose() throws IOException {
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Cancels a root or parented task through the cluster cancel API, and any other task directly
     * on this node. Any failure is logged at info and not rethrown.
     */
    private void cancelTask(CancellableTask task, String cancelReason) {
        try {
            // A SearchTask without a parent is the coordinating task; it is cancelled through the cluster
            // so that its child tasks get cancelled as well. Otherwise the parent task is cancelled.
            if (task instanceof SearchTask && task.getParentTaskId().toString().equals("unset")) {
                // The root's id is built as nodeId:taskId, the string form that TaskId parses.
                cancelCoordinateSearchTask(client.getLocalNodeId() + ":" + task.getId(), cancelReason);
            } else if (task.getParentTaskId() != null) {
                // A task with a parent, such as a shard task, is stopped by a request that targets
                // its parent's id rather than the task itself.
                cancelCoordinateSearchTask(task.getParentTaskId().toString(), cancelReason);
            } else {
                // Reached only for a task whose parent id is null; the cancel is local and
                // synchronous.
                task.cancel(cancelReason);
                logger.warn(cancelReason + String.format(" cancel shardTask id: %s:%s", client.getLocalNodeId(), task.getId()));
            }
        } catch (Exception e) {
            logger.info("unknown exception for cancel Task:{}, {}", task.getId(), e);
        }
    }

    // There is a risk of concurrency, but it's not too bad to cancel two separate times.
    private void cancelCoordinateSearchTask(String parentTaskId, String cancelReason) {
        // Sends the cancel asynchronously, and the listener only logs the outcome. A failed cancel
        // is not retried here, and the task stays in the pool until it is pruned or chosen again.
        CancelTasksRequest cancelTasksRequest = new CancelTasksRequest();
        cancelTasksRequest.setTaskId(new TaskId(parentTaskId));
        cancelTasksRequest.setReason(cancelReason);
        client.admin().cluster().cancelTasks(cancelTasksRequest, new ActionListener<CancelTasksResponse>() {
            @Override
            public void onResponse(CancelTasksResponse cancelTasksResponse) {
                logger.warn(cancelReason + String.format(" cancel parent id: %s", parentTaskId));
            }

            @Override
            public void onFailure(Exception e) {
                logger.warn(cancelReason + String.format(" cancel[failed] parent id: %s", parentTaskId));
            }
        });
    }

    /**
     * Per-task byte threshold read by BigArraysTaskLevel.checkTaskBytes and by pool pruning. It
     * reads the volatile field, so a dynamic update applies from the next check.
     */
    public long getTaskMemLimit() {
        return this.isolatorTaskMemLimit;
    }

    public long getTimeManagementLimit() {
        return this.isolatorTaskManagementTime;
    }

    public long getMemoryFairRatioLimit() {
        return memoryFairRatioLimit;
    }

    public long getIsolatorPoolMemLimit() {
        return isolatorPoolMemLimit;
    }

    public boolean contains(CancellableTask task) {
        return isolatorTasks.contains(task);
    }

    /**
     * Selected from the strategy setting by getCancelStrategy and turned into an ordering by
     * CancelTaskComparator.
     */
    public enum Strategy {
        FAIR, TIME_FIRST, MEM_FIRST
    }
}
