/*
 * Keeps three counters under one name, for good, spam and possible spam, each starting at zero.
 * The inherited string value stays "0", and toString prints the counts in the order good, spam,
 * possible spam.
 */
package com.dorvivex.spammarshall.util;

public class Name3IntegersPair extends NameValuePair {

  int intValueGood = 0;
  int intValueSpam = 0;
  int intValuePossibleSpam = 0;

  public Name3IntegersPair(String name) {
    super(name, "0");
  }

  // The counts are changed only through incGood, incSpam, or incPossibleSpam.

  public int getGoodCount() {
    return intValueGood;
  }

  public int getPossibleSpamCount() {
    return intValuePossibleSpam;
  }

  public int getSpamCount() {
    return intValueSpam;
  }

  public void incGood() {
    intValueGood++;
  }

  public void incPossibleSpam() {
    intValuePossibleSpam++;
  }

  public void incSpam() {
    intValueSpam++;
  }

  public String toString() {
    return name + " = " + intValueGood + ", " + intValueSpam + ", "
        + intValuePossibleSpam;
  }

}
