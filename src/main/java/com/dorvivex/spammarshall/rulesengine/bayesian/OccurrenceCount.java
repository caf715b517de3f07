package com.dorvivex.spammarshall.rulesengine.bayesian;

import java.io.Serializable;

/**
 * Number of times a word has been seen in a word list.
 */
class OccurrenceCount implements Serializable {

    static final long serialVersionUID = 1L;

    int value = 0;

    public int getValue() {
        return value;
    }

    public void increment() {
        value++;
    }
}
