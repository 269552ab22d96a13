/*
 * Wraps a LinkedList in synchronized methods, so each single call is atomic; a pair such as
 * isEmpty then dequeueObject is not, so another thread may empty the queue in between and
 * dequeueObject then returns null.
 */
package com.galvivan.basecomponents;

import java.util.LinkedList;

/**
 * First in, first out queue, safe to use from several threads.
 */
public class GDQueue<T> {
    private final LinkedList<T> queue = new LinkedList<>();

    /**
     * add on a LinkedList always returns true.
     */
    public synchronized boolean queueObject(T object) { return queue.add(object); }

    /**
     * Removes and returns the head, or null when the queue is empty.
     */
    public synchronized T dequeueObject() { return queue.poll(); }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    public synchronized T getObject() { return queue.peek(); }

    public synchronized int queueSize() { return queue.size(); }

    public synchronized boolean isEmpty() { return queue.isEmpty(); }

    @Override
    public synchronized String toString() { return queue.toString(); }
}
