/*
 * An ArrayList whose add skips any element already present, as judged by indexOf and therefore by
 * equals.
 */
package com.cytelin.netview.model;

import java.util.ArrayList;
import java.util.Collection;

public class ComparativeArrayList<E> extends ArrayList<E> {
    public ComparativeArrayList() {
        super();
    }

    public ComparativeArrayList(int capacity) {
        super(capacity);
    }

    ComparativeArrayList(Collection<? extends E> collection) {
        super(collection);
    }

    @Override
    public boolean add(E object) {
        // A duplicate returns false and is not stored; each add scans the whole list.
        return (indexOf(object) == -1) && super.add(object);
    }

}
