package com.calsalio.core.core.https;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Orders the signed parameters by key.
 */
public class MapKeyComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }

    /**
     * A copy of map sorted by key; null or empty maps come back as they are.
     */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        if (map == null || map.isEmpty()) return map;
        Map<String, String> sorted = new TreeMap<String, String>(new MapKeyComparator());
        sorted.putAll(map);
        return sorted;
    }
}
