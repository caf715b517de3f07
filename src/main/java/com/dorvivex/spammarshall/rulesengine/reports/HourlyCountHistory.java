/*
 * Records one message of a given type with the current time in epoch milliseconds, taken at
 * construction.
 */
package com.dorvivex.spammarshall.rulesengine.reports;

import java.io.Serializable;

public class HourlyCountHistory
  implements Serializable
{
  static final long serialVersionUID = 8893789210580088535L;
  long timestamp;
  int msgType;

  public HourlyCountHistory(int messageType)
  {
    this.msgType = messageType;
    this.timestamp = System.currentTimeMillis();
  }
}
