/*
 * Keeps a bounded record of refused login attempts, dropping the oldest once capacity is reached.
 * Its methods synchronize because asynchronous pre-login handling adds entries while commands read
 * snapshots.
 */
package com.example.ipapprove;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public final class PendingLog {
    public record Entry(long timeMillis, String playerName, String ip) {
    }

    private final int capacity;
    private final Deque<Entry> entries;

    public PendingLog(int capacity) {
        this.capacity = capacity;
        this.entries = new ArrayDeque<>(capacity);
    }

    public synchronized void add(long timeMillis, String playerName, String ip) {
        if (entries.size() >= capacity) {
            entries.removeFirst();
        }
        entries.addLast(new Entry(timeMillis, playerName, ip));
    }

    /**
     * Returns a separate copy, reversed so that index 0 is the latest attempt.
     */
    public synchronized List<Entry> snapshotNewestFirst() {
        List<Entry> copy = new ArrayList<>(entries);
        Collections.reverse(copy);
        return copy;
    }
}
