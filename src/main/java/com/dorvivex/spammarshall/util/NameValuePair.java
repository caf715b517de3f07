package com.dorvivex.spammarshall.util;

/**
 * A name with a value, both held as text.
 */
public class NameValuePair {

  String name;
  String value;

  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

}
