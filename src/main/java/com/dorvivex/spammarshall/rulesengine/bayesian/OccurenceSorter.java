package com.dorvivex.spammarshall.rulesengine.bayesian;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by count, highest first, then by word. It is used in a TreeSet, so returning
 * 0 for two distinct words would drop one of them.
 */
class OccurenceSorter implements Comparator, Serializable {

    static final long serialVersionUID = -3617989990606557480L;

    public int compare(Object a, Object b) {
        Map.Entry x = (Map.Entry) a;
        Map.Entry y = (Map.Entry) b;

        OccurrenceCount xCount = (OccurrenceCount) x.getValue();
        OccurrenceCount yCount = (OccurrenceCount) y.getValue();

        int xValue = xCount.getValue();
        int yValue = yCount.getValue();

        if (yValue != xValue)
            return yValue - xValue; // Descending order of occurrences
        // Equal counts: order by word so distinct entries are not treated as duplicates
        return ((String) x.getKey()).compareTo((String) y.getKey());
    }
}
