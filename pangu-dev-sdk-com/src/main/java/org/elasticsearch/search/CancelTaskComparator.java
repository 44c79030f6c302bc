/*
 * Builds the ordering that IsolatorService passes to Collections.max, so the greatest task under
 * the returned comparator is the one cancelled. TIME_FIRST ranks an earlier start time higher and
 * breaks ties by larger used bytes. MEM_FIRST ranks larger used bytes higher and breaks ties by
 * earlier start.
 */
package org.elasticsearch.search;

import java.util.Comparator;

import org.elasticsearch.tasks.CancellableTask;

public class CancelTaskComparator {

    public static Comparator<CancellableTask> getComparator(IsolatorService.Strategy strategy, long ratioLimitBytes) {
        Comparator<CancellableTask> timeComparator = (o1, o2) -> {
            int timeCompare = Long.compare(o1.getStartTime(), o2.getStartTime()) * -1;
            if (timeCompare == 0) {
                return Long.compare(o1.getSearchUsedBytes(), o2.getSearchUsedBytes());
            }
            return timeCompare;
        };

        Comparator<CancellableTask> memComparator = (o1, o2) -> {
            int memCompare = Long.compare(o1.getSearchUsedBytes(), o2.getSearchUsedBytes());
            if (memCompare == 0) {
                return Long.compare(o1.getStartTime(), o2.getStartTime()) * -1;
            }
            return memCompare;
        };

        switch (strategy) {
            case TIME_FIRST:
                return timeComparator;
            case MEM_FIRST:
                return memComparator;
            default:
                // In fair mode with ratioLimitBytes at 10MB, tasks using 100MB and 105MB differ by
                // 5MB and are ordered by start time, while 100MB against 120MB differ by 20MB and
                // are ordered by memory.
                return (task1, task2) -> {
                    long delta = task1.getSearchUsedBytes() - task2.getSearchUsedBytes();
                    if (Math.abs(delta) < ratioLimitBytes) {
                        return timeComparator.compare(task1, task2);
                    }
                    return memComparator.compare(task1, task2);
                };
        }
    }
}
