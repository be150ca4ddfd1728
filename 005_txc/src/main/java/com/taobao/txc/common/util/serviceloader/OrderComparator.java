/*
 * Sorts classes ascending by the order value of their LoadLevel annotation, treating a missing
 * annotation as 0; compare casts both arguments to Class and delegates to compareOrder.
 */
package com.taobao.txc.common.util.serviceloader;

import java.util.Comparator;

/**
 * Orders classes by the order of their LoadLevel annotation; a class without it counts as 0.
 */
final class OrderComparator implements Comparator {

    public int compareOrder(Class src, Class dest){
        Integer srcOrder = 0;
        Integer destOrder = 0;
        LoadLevel srcLoadLevel = (LoadLevel)src.getAnnotation(LoadLevel.class);
        LoadLevel destLoadLevel = (LoadLevel)dest.getAnnotation(LoadLevel.class);
        if(srcLoadLevel!=null)
            srcOrder = srcLoadLevel.order();
        if(destLoadLevel!=null)
            destOrder = destLoadLevel.order();

        // Example: orders 2 and 0 give a positive result, so the order-0 class sorts first.
        return srcOrder.compareTo(destOrder);
    }

    @Override
    public int compare(Object src, Object dest) {
        return compareOrder((Class)src,(Class)dest);
    }
}
