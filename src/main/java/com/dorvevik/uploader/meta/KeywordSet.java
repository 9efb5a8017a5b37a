/*
 * An insertion-ordered set with a size cap: add refuses new elements once maxSize is reached, and
 * moveTo rebuilds the order to put an element at a given position.
 */
package com.dorvevik.uploader.meta;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class KeywordSet<E> extends LinkedHashSet<E> {

    private final int maxSize;

    public KeywordSet(int max) {
        maxSize = max;
    }

    public KeywordSet(int max, Collection<E> c) {
        maxSize = max;
        // addAll goes through the capped add, so elements beyond max are silently dropped.
        addAll(c);
    }

    @Override
    public boolean add(E e) {
        if (size() >= maxSize)
            return false;
        return super.add(e);
    }

    public boolean replace(E oldElement, E newElement) {
        if (remove(oldElement))
            return add(newElement);
        return false;
    }

    public void moveTo(int index, E e) {
        remove(e);
        List<E> temp = new LinkedList<>(this);
        temp.add(index, e);
        clear();
        addAll(temp);
    }
}
