/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.util.regex;

/** One match found by MatchingEngine.search(text, regex, list). */
public class RegexSearchResult {
    private String resultString;

    RegexSearchResult(String resultString) {
        this.resultString = resultString;
    }

    /** The matched text. */
    public String getResultString() {
        return resultString;
    }
}
