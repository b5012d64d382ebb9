/*
 * Turns a sorted source stream into a stream of lists: each take returns the next run of
 * consecutive elements equal under the streamGrouping comparators, or null once the source is
 * drained. When postGrouping comparators exist, each run is split further into sub-lists ordered
 * by them, which are queued and handed out one per take. The one element read past a run's end is
 * kept in pending and starts the next run. All of this state is guarded by a single lock, so
 * concurrent takes each receive whole groups.
 */
package com.fentatro.search;

import cc.redberry.pipe.OutputPort;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Output port adapter that groups consecutive objects of the source port, which must be sorted
 * by the streamGrouping comparators; each such group may be split further by the postGrouping comparators.
 *
 * Two objects are in the same List<Object> if they have equal keys.
 * */
public final class GroupingOutputPort<T> implements OutputPort {
    private final Object lock = new Object();
    /**
     * First element of the next run, read from source while detecting the end of the previous one;
     * null means nothing is buffered.
     */
    private T pending;
    private final OutputPort<T> source;
    private final MergeStrategy<T> grouping;
    /**
     * Groups already built but not yet returned; with post grouping, one run can fill several
     * entries.
     */
    private final Queue<List<T>> groups = new ArrayDeque<>();

    public GroupingOutputPort(MergeStrategy<T> grouping, OutputPort<T> source) {
        this.source = source;
        this.grouping = grouping;
    }

    /**
     * Lexicographic comparison over streamGrouping: the first non-zero comparator decides, and
     * zero means the same run.
     */
    private int compareByKeys(T c1, T c2) {
        for (int i=0; i<grouping.streamGrouping.size(); ++i){
            int c;
            if ((c = grouping.streamGrouping.get(i).compare(c1, c2)) != 0)
                return c;
        }
        return 0;
    }

    private List<T> fetchNextGroup() {
        synchronized (lock)
        {
            while (true) {
                if(!groups.isEmpty())
                    return groups.remove();

                if(!groups.isEmpty())
                    throw new IllegalStateException("Queue not empty.");

                // The source is read only when nothing is buffered; a null from take ends the
                // output.
                if (pending == null && (pending = source.take()) == null)
                    return null;

                final T target = pending;

                if(grouping.postGrouping.isEmpty()) {
                    List<T> list = new ArrayList<>();
                    list.add(pending);
                    pending = null;

                    T current;

                    while ((current = source.take()) != null) {
                        int c;
                        // A positive result means current sorts before the run's first element, so
                        // the source order disagrees with the comparators and the call fails
                        // instead of emitting split runs.
                        if ((c = compareByKeys(target, current)) > 0)
                            throw new IllegalArgumentException(
                                    "Input port soring is not compatible " +
                                            "with the provided grouping strategy");
                        else if (c == 0)
                            list.add(current);
                        else {
                            // The first element with a different key closes this run and is kept
                            // to start the next call.
                            pending = current;
                            break;
                        }
                    }
                    groups.add(list);
                }else {
                    // The TreeMap compares only by postGrouping, so elements equal under it share
                    // one list and values() yields sub-lists in comparator order; e.g. post keys
                    // 2, 1, 2 give [1] then [2, 2].
                    SortedMap<T, List<T>> map = new TreeMap<>(new GroupKeyComparator());
                    map.put(pending, new ArrayList<T>(Collections.singletonList(pending)));
                    pending = null;

                    T current;

                    while ((current = source.take()) != null) {
                        int c;
                        if ((c = compareByKeys(target, current)) > 0)
                            throw new IllegalArgumentException(
                                    "Input port soring is not compatible " +
                                            "with the provided grouping strategy");
                        else if (c == 0)
                            map.computeIfAbsent(current, k -> new ArrayList<>()).add(current);
                        else {
                            pending = current;
                            break;
                        }
                    }
                    groups.addAll(map.values());
                }
            }
        }
    }

    @Override
    public final void close() {
        synchronized (lock) {
            // The source is closed only when it is AutoCloseable; a checked failure from close is
            // wrapped in RuntimeException.
            if (source instanceof AutoCloseable) {
                try {
                    source.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public final Object take() {
        return fetchNextGroup();
    }

    /**
     * Orders objects by the postGrouping comparators.
     * */
    final class GroupKeyComparator implements Comparator<T>{
        @Override
        public int compare(T c1, T c2) {
            for (int i=0; i<grouping.postGrouping.size(); ++i){
                int c;
                if ((c = grouping.postGrouping.get(i).compare(c1, c2)) != 0)
                    return c;
            }
            return 0;
        }
    }
}
