/*
 * Pairs a name with an int that is kept alongside the inherited string value, and orders pairs by
 * that int.
 */
package com.dorvivex.spammarshall.util;

public class NameIntegerPair extends NameValuePair implements Comparable {

  int intValue;

  public NameIntegerPair(String name, int value) {
    super(name, "" + value);
    this.intValue = value;
  }

  public int compareTo(Object obj) {
    if (obj instanceof NameIntegerPair) {
      NameIntegerPair cPair = (NameIntegerPair) obj;
      // Ascending order: 3 against 7 gives -4, so smaller values sort first; other types compare
      // as equal.
      return intValue - cPair.intValue;
    }
    return 0;
  }

  public int getIntValue() {
    return intValue;
  }

  /**
   * Updates the int and its string form together.
   */
  public void setValue(int newValue) {
    intValue = newValue;
    value = "" + newValue;
  }

  public String toString() {
    return name + " = " + intValue;
  }

}
