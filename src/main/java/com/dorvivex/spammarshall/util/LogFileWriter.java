/*
 * Appends lines to log files through one shared instance that keeps a buffered, append-mode writer
 * per file name, opened on the first write to that name and reused afterwards. Because it
 * registers with the scheduled task manager, that manager calls runScheduledTask to flush every
 * open writer, and closes them all when the program is terminating. Lines written by writeLog can
 * therefore stay in the buffer until the next scheduled run.
 */
package com.dorvivex.spammarshall.util;

import com.synametrics.commons.exception.SynametricsException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class LogFileWriter implements ScheduledTask {

  /**
   * Maps each file name to its open PrintWriter, so each name is opened once and then reused.
   */
  private Hashtable writers = new Hashtable();
  private static LogFileWriter instance = null;

  private LogFileWriter() {
    ScheduledTaskManager.getInstance().register(this);
  }

  private PrintWriter openWriter(String fileName) throws SynametricsException {
    PrintWriter printWriter = null;
    try {
      printWriter = new PrintWriter(
          new BufferedWriter(new FileWriter(fileName, true)), false);
      writers.put(fileName, printWriter);
    } catch (IOException e) {
      throw new SynametricsException(e.getMessage(), e);
    }
    return printWriter;

  }

  public static synchronized LogFileWriter getInstance() {
    if (instance == null) {
      instance = new LogFileWriter();
    }
    return instance;
  }

  public String getScheduledTaskName() {
    return "Log file Writer";
  }

  public void runScheduledTask(boolean programTerminating) {

    PrintWriter logFile;
    for (Enumeration elements = writers.elements(); elements.hasMoreElements();) {
      logFile = (PrintWriter) elements.nextElement();
      logFile.flush();
      if (programTerminating) {
        logFile.close();
      }
    }
  }

  /**
   * Synchronized so that the lookup and any opening of a writer for a new file name happen
   * together for one caller at a time.
   */
  public synchronized void writeLog(String logString, String fileName)
      throws SynametricsException {
    PrintWriter logFile = (PrintWriter) writers.get(fileName);
    if (logFile == null) {
      logFile = openWriter(fileName);
    }
    logFile.println(logString);

  }

}
