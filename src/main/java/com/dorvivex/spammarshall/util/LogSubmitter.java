/*
 * Puts every .log file under the logs directory into a zip, then adds license, memory, uptime and
 * system property details to a mail body the caller supplies, and mails both to a fixed support
 * address. submitLog runs these steps in order, and appendLogInfo only writes into the buffer, so
 * the caller's StringBuffer ends up holding the whole report text.
 */
package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.rulesengine.reports.ReportCollectorManager;
import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.Zipper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

public class LogSubmitter {

  /**
   * Writes into emailBody in place and returns nothing, so the caller's buffer carries the result;
   * the license contents are added only when config/license.dat exists.
   */
  private void appendLogInfo(final StringBuffer emailBody)
      throws FileNotFoundException, IOException {

    // Append other information to the body of the email

    emailBody.append("Log files are attached").append(TGlob.LINE_SEP).append(
        TGlob.LINE_SEP);

    // The raw contents of config/license.dat, when there is one, go into the mail body.
    emailBody.append("License Information").append(TGlob.LINE_SEP).append(
        "---------------------").append(TGlob.LINE_SEP);
    if (new File("config/license.dat").exists()) {
      emailBody.append(TGlob.getFileContents("config/license.dat"));
    }
    emailBody
        .append(TGlob.LINE_SEP)
        .append(
            "---------------------------------------------------------------")
        .append(TGlob.LINE_SEP).append("Memory Usage").append(TGlob.LINE_SEP).append(
            "---------------------------------------------------------------");
    // Byte counts are divided by 1024000 and truncated, so 5,000,000 bytes in use shows as 4 MB.
    emailBody
        .append(TGlob.LINE_SEP)
        .append("Memory Used: ")
        .append(
            (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                .freeMemory()) / 1024000).append(" MB").append(TGlob.LINE_SEP);
    emailBody.append("Allocated Memory: ").append(
        Runtime.getRuntime().totalMemory() / 1024000).append(" MB").append(
        TGlob.LINE_SEP);
    // Uptime is the current time minus the server start time held by the report collector manager.
    emailBody.append("Server Running For: ").append(
        TGlob.formatTimeWithUnits(System.currentTimeMillis()
            - ReportCollectorManager.getInstance().getServerStartTime())).append(
        TGlob.LINE_SEP).append(TGlob.LINE_SEP);

    emailBody
        .append(
            "---------------------------------------------------------------")
        .append(TGlob.LINE_SEP).append("Environment settings").append(
            TGlob.LINE_SEP).append(TGlob.LINE_SEP).append(
            "---------------------------------------------------------------")
        .append(TGlob.LINE_SEP);

    String name;
    // Lists every JVM system property as name = value, one per line.
    for (Enumeration prop = System.getProperties().propertyNames(); prop
        .hasMoreElements();) {
      name = (String) prop.nextElement();
      emailBody.append(name).append(" = ").append(System.getProperty(name)).append(
          TGlob.LINE_SEP);
    }

  }

  public boolean submitLog(final StringBuffer emailBody)
      throws SynametricsException {
    try {
      Zipper zip = new Zipper("config/allLogs.zip_", true);
      // Only names ending in .log are taken; other files in logs are left out of the zip.
      zip.add("logs", new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (name != null && name.endsWith(".log")) {
            return true;
          }
          return false;
        }
      });
      zip.save();
      appendLogInfo(emailBody);

      // This check runs after appendLogInfo, so the caller's buffer is already filled even when
      // the exception below is thrown.
      File logFile = new File("config/allLogs.zip_");
      if (logFile.exists() == false) {
        throw new SynametricsException(
            "Could not create a compressed log file. No email will be sent");
      }

      ArrayList logFiles = new ArrayList(2);
      logFiles.add(logFile);

      SynametricsMail smail = new SynametricsMail("mail.vendor.example", "",
          "", false);
      smail.setActualName("Spam Marshall Log Sender");
      smail.setEmail("autoresponder@vendor.example");
      smail.sendMessage("support@vendor.example", "", "",
          "Spam Marshall Log Files", emailBody.toString(), false, logFiles);

      // The zip is deleted only after sending returns without an exception.
      logFile.delete();
      return true;
    } catch (IOException e) {
      throw new SynametricsException(e.getMessage(), e);
    } catch (InvalidInputException e) {
      throw new SynametricsException(e.getMessage(), e);
    }

  }

}
