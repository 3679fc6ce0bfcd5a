/*
 * List helpers: a null-safe emptiness check and cutting a list into fixed-size batches.
 */
package com.x.base.core.project.tools;

import java.util.ArrayList;
import java.util.List;

public class ListTools {

    private ListTools() {
    }

    public static boolean isNotEmpty(List<?> list) {
        return (null != list) && !list.isEmpty();
    }

    /** The list cut into sublists of at most size elements. */
    public static <T> List<List<T>> batch(List<T> list, int size) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            // E.g. 5 elements with size 2 give [0,2), [2,4) and [4,5). The batches are subList
            // views of the list.
            batches.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return batches;
    }
}
