/*
 * Describes one stored message file, decoding its name into a profile id, score, date token and
 * serial number, and recording whether the file exists and when it was last modified. Subject, To
 * and From are read lazily: the first getter to find its field null parses the whole file.
 * compareTo sorts holders newest first, searchForText scans a file's content, and format escapes
 * angle brackets for display.
 */
package com.dorvivex.spammarshall.rulesengine;

import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;
import com.synametrics.commons.util.regex.MatchingEngine;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class MessageFileHolder implements Comparable {

    private boolean valid;
    private int profileId;
    private int score;
    private String fileDate;
    private int serialNumber;
    private String subject, to, from;
    private String fileName;
    private String folder;
    private int type;
    /**
     * Stays 0 when the file is missing, so missing files sort last under the newest-first order.
     */
    private long lastModified; // used for comparison
    private boolean exists; // whether or not the file represented appears on the disk
    private String searchString = null; // used for search
    

    /**
     * parseFileName works from the name alone, so it can run before folder is set.
     */
    public MessageFileHolder(String fileName, String folder) {
        this.fileName = fileName;
        parseFileName(fileName);
        this.folder = folder;
        subject = null;
        to = null;
        from = null;

        File f = new File(folder + TGlob.FILE_SEP + fileName);
        if (f.exists() == true) {
            lastModified = f.lastModified();
            exists = true;
        } else {
            exists = false;
        }
    }

    public MessageFileHolder(String fileName, String searchString, String folder) {
        this(fileName, folder);
        this.searchString = searchString;
    }

    /**
     * Comparing other against this reverses the natural order. Example: this at 2000 and other at
     * 1000 gives a negative result, so the newer holder sorts first. Any object that is not a
     * holder compares as equal.
     */
    public int compareTo(Object o1) {
        if (o1 instanceof MessageFileHolder) {
            // newest first
            return Long.compare(((MessageFileHolder) o1).lastModified, lastModified);
        } else {
            return 0;
        }
    }

    public boolean fileExists() {
        return exists;
    }

    /**
     * Reads and parses the whole file. On IOException all three fields get a fixed error text, so
     * the getters stop retrying. Other exceptions from parsing propagate. If the parse leaves a
     * field null, its getter reads the file again on its next call.
     */
    public void fillSubjectToFrom() {
        String rawMessage = null;

        try {
            rawMessage = TGlob.getFileContents(folder + TGlob.FILE_SEP + fileName);
            FormattedEmail anEmail = new FormattedEmail(rawMessage);
            subject = anEmail.getSubject();
            from = anEmail.getFrom();
            to = anEmail.getHeader("To", ":");
        } catch (IOException ex) {
            subject = "Error reading mail message";
            to = "Error reading mail message";
            from = "Error reading mail message";
        }
    }

    /**
     * Null or blank input gives an empty string. Only angle brackets are escaped, so "a<b>"
     * becomes "a&lt;b&gt;".
     */
    public String format(String input) {
        if (input == null || input.trim().length() == 0) {
            return "";
        }

        input = TGlob.replaceStr(input, "<", "&lt;", true);
        input = TGlob.replaceStr(input, ">", "&gt;", true);
        return input;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFrom() {
        if(from == null) fillSubjectToFrom();
        return from;
    }

    public int getProfileId() {
        return profileId;
    }

    public int getScore() {
        return score;
    }

    public String getSearchString() {
        return searchString;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public String getSubject() {
        if (subject == null) {
            fillSubjectToFrom();
        }
        return subject;
    }

    public String getTo() {
        if (to == null) {
            fillSubjectToFrom();
        }
        return to;
    }

    public int getType() {
        return type;
    }

    public boolean isValid() {
        return valid;
    }

    public static void main(String[] arg) {
    }

    /**
     * Drops the last four characters, which the log text treats as the .eml extension, then splits
     * on "_". Example: "3_75_x_12.eml" gives profile 3, score 75, date "x" and serial 12, and is
     * valid. StringTokenizer skips empty tokens, so "3__x_12" yields only three. A name shorter
     * than four characters throws from substring, outside the try.
     */
    private void parseFileName(String fileName) {
      fileName = fileName.substring(0, fileName.length() - 4);
      StringTokenizer parser = new StringTokenizer(fileName, "_");

      valid = false;

      String aToken;
      int tokenNumber = 0;

      try {
        while (parser.hasMoreTokens()) {
          aToken = parser.nextToken();

          if (tokenNumber == 0) {
            profileId = Integer.parseInt(aToken);
          } else if (tokenNumber == 1) {
            score = Integer.parseInt(aToken);
          } else if (tokenNumber == 2) {
            fileDate = aToken;
          } else if (tokenNumber == 3) {
            serialNumber = Integer.parseInt(aToken);
          }

          tokenNumber++;
        }

        // exactly 4 tokens make a valid name
        if (tokenNumber == 4) {
            valid = true;
        }
      } catch (NumberFormatException nfe) {
        LoggingFW.log(30000, this, fileName + ".eml is an invalid file name Message Holder");
      } catch (Exception e) {
          LoggingFW.log(30000, this, fileName + ".eml is an invalid file name Message Holder. Message is: " + e.getMessage());
      }
    }

    /**
     * Reads from the folderName argument, not the stored folder. Any read or match error is logged
     * and treated as no match.
     */
    public boolean searchForText(String searchFor, boolean useRegex, String folderName) {
        try {
            String fileContent = TGlob.getFileContents(folderName + TGlob.FILE_SEP + fileName);

            if (useRegex) {
                return MatchingEngine.search(fileContent, searchFor);
            } else {
                // Plain mode is a case-insensitive substring test on the whole file.
                return fileContent.toLowerCase().indexOf(searchFor.toLowerCase()) >= 0;
            }
        } catch (IOException ex) {
            LoggingFW.log(30000, this, "Try to search for " + searchFor + " in file " + fileName + " but encounter an error: " + ex.getMessage());
            return false;
        } catch (Exception e) {
            LoggingFW.log(30000, this, "Try to search for " + searchFor + " in file " + fileName + " but encounter an error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Invalid holders all report the same fixed text instead of their fields.
     */
    public String toString() {
        if (valid) {
            return "Profile = " + profileId
                    + ", Score = " + score
                    + ", date = " + fileDate
                    + ", serial number = " + serialNumber;
        } else {
            return "Holder is invalid";
        }
    }
}
