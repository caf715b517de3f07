package com.dorvivex.spammarshall.rulesengine.bayesian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Word-probability spam filter over a ham and a spam word list. The probability of each word
 * comes from its counts in the two lists relative to their corpus counts; the most interesting
 * words of a text (farthest from 0.5) are combined into the probability that the text is spam.
 */
public class BayesianFilter {

    private WordList hamList;
    private WordList spamList;
    private int interestingWordCount;
    private int maxRepeat;
    private int minStringLength;
    /** Probability given to a word that neither list has seen */
    private double unknownWordProbability;
    /** Rows {word, probability} of the words used by the last call to filter */
    private Object[][] stats = new Object[0][2];

    public BayesianFilter(WordList hamList, WordList spamList, int interestingWordCount, int maxRepeat,
            int minStringLength, double unknownWordProbability) {
        this.hamList = hamList;
        this.spamList = spamList;
        this.interestingWordCount = interestingWordCount;
        this.maxRepeat = maxRepeat;
        this.minStringLength = minStringLength;
        this.unknownWordProbability = unknownWordProbability;
    }

    /**
     * Returns the probability (0 to 1) that a text is spam; 0.5 when nothing can be told.
     * 
     * @param text Text of the mail message (not RFC822 format)
     */
    public synchronized double filter(String text) {
        ArrayList candidates = new ArrayList();
        HashMap seen = new HashMap();
        String[] allWords = text == null ? new String[0] : text.split("[\\s\\./,:]");
        for (int i = 0; i < allWords.length; i++) {
            String oneWord = allWords[i].trim();
            if (oneWord.length() < minStringLength)
                continue;
            // A word repeated in the text counts at most maxRepeat times
            Integer times = (Integer) seen.get(oneWord);
            int count = times == null ? 0 : times.intValue();
            if (count >= maxRepeat)
                continue;
            seen.put(oneWord, new Integer(count + 1));
            candidates.add(new Object[] { oneWord, new Double(wordProbability(oneWord)) });
        }

        // The most interesting words are those farthest from neutral
        Collections.sort(candidates, new Comparator() {
            public int compare(Object a, Object b) {
                double x = Math.abs(((Double) ((Object[]) a)[1]).doubleValue() - 0.5);
                double y = Math.abs(((Double) ((Object[]) b)[1]).doubleValue() - 0.5);
                return Double.compare(y, x);
            }
        });

        int used = Math.min(interestingWordCount, candidates.size());
        stats = new Object[used][];
        double logSpam = 0;
        double logHam = 0;
        for (int i = 0; i < used; i++) {
            Object[] row = (Object[]) candidates.get(i);
            double p = ((Double) row[1]).doubleValue();
            logSpam += Math.log(p);
            logHam += Math.log(1 - p);
            stats[i] = row;
        }
        if (used == 0)
            return 0.5;
        return 1 / (1 + Math.exp(logHam - logSpam));
    }

    /**
     * Returns the rows {word, probability} of the words the last call to filter used.
     */
    public synchronized Object[][] getStats() {
        return stats;
    }

    private double wordProbability(String word) {
        double good = hamList.getWord(word);
        double bad = spamList.getWord(word);
        if (good + bad == 0)
            return unknownWordProbability;
        double goodFreq = Math.min(1, good / Math.max(1, hamList.getCorpusCount()));
        double badFreq = Math.min(1, bad / Math.max(1, spamList.getCorpusCount()));
        double p = badFreq / (goodFreq + badFreq);
        return Math.max(0.01, Math.min(0.99, p));
    }
}
