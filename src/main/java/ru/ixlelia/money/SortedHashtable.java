package ru.ixlelia.money;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An extension to Hashtable that returns its keys sorted ascending by their
 * {@link Money} values; keys with other values come last.
 *
 */
public final class SortedHashtable extends Hashtable {

    /**
     * Returns keys from this hashtable in ascending order of their values.
     * @return keys in this hashtable
     */
    public final synchronized Enumeration keys() {

        Enumeration originalKeys = super.keys();
        Vector newKeys = new Vector();

        while (originalKeys.hasMoreElements()) {
            insertSorted(newKeys, originalKeys.nextElement());
        }

        return newKeys.elements();

    }

    /**
     * Insertion sort, rebuilt on every keys() call. A Money key goes before the first larger or
     * non-Money value, so equal amounts keep their discovery order.
     */
    private void insertSorted(Vector v, Object key) {
        Object val = get(key);
        if (val instanceof Money) {
            Money value = (Money)val;

            for (int i = 0; i < v.size(); i++) {
                Object compare = get(v.elementAt(i));
                // Non-Money values always sit at the tail, so the first one marks the end of the
                // Money entries.
                if (!(compare instanceof Money)) {
                    v.insertElementAt(key, i);
                    return;
                }
                Money compareAmount = (Money)compare;
                if (value.isLessThan(compareAmount)) {
                    v.insertElementAt(key, i);
                    return;
                }
            }

            v.addElement(key);

        } else {
            // Keys with non-Money values are appended and stay after all Money keys.
            v.addElement(key);
        }
    }

}
