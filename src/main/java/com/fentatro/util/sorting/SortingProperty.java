package com.fentatro.util.sorting;

import java.util.Comparator;

/**
 * A sort key of objects of type T: the key value {@link #get}, the order of keys, and how this key
 * relates to another one (used to decide which groupings survive a sort by other keys).
 * As a comparator it orders objects by their keys.
 * <p>
 * A Java interface so that Kotlin code can read {@code propertyComparator} as a property.
 */
public interface SortingProperty<T, P> extends Comparator<T> {
    P get(T obj);

    Comparator<? super P> getPropertyComparator();

    SortingPropertyRelation relationTo(SortingProperty<?, ?> other);

    @Override
    default int compare(T o1, T o2) {
        return getPropertyComparator().compare(get(o1), get(o2));
    }
}
