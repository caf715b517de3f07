/*
 * Mutable record of a file name, an attempt count and a last-checked time.
 */
package com.dorvivex.spammarshall.util;

class QueueTrackRecord {
  int attemptNumber = 0;
  String fileName = null;
  long lastChecked = 0;
}
