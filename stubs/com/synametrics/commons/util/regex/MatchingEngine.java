/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.util.regex;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Regular-expression searches with java.util.regex, case as given. A null text or an invalid
 * expression (user-entered filters) finds nothing instead of throwing.
 */
public class MatchingEngine {

    private static Matcher matcher(String text, String regex) {
        try {
            return text == null ? null : Pattern.compile(regex).matcher(text);
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    /** True when regex occurs anywhere in text. */
    public static boolean search(String text, String regex) {
        Matcher m = matcher(text, regex);
        return m != null && m.find();
    }

    /** Adds a RegexSearchResult per match to out; returns the number added. */
    public static int search(String text, String regex, ArrayList out) {
        Matcher m = matcher(text, regex);
        int count = 0;
        while (m != null && m.find()) {
            out.add(new RegexSearchResult(m.group()));
            count++;
        }
        return count;
    }

    /** The first match of regex in text, "" when there is none. */
    public static String extract(String text, String regex) {
        Matcher m = matcher(text, regex);
        return m != null && m.find() ? m.group() : "";
    }
}
