package com.zaltafen.pmx_client.utils;

import java.util.Stack;

/**
 * Stack that holds at most a fixed number of items; pushing onto a full stack drops the oldest.
 */
public class LimitedStack<T> extends Stack<T> {

    private final int mMaxSize;

    public LimitedStack(int maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public synchronized T push(T item) {
        // The loop shrinks even an overfull stack to maxSize - 1 before the push; index 0 is the
        // bottom, the oldest item. maxSize must be at least 1, because with 0 remove(0) runs on an
        // empty stack and throws.
        while (size() >= mMaxSize) {
            remove(0);
        }
        return super.push(item);
    }
}
