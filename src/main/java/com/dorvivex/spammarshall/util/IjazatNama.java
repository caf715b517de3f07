package com.dorvivex.spammarshall.util;

import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * This is the main class to handle the creation of the license-string.
 * 
 * This class works hand-in-hand with Registrar.java
 */
public class IjazatNama {

  // April 1, 2003. Serial numbers count their days from this date, so it must
  // never change
  private final GregorianCalendar baseDate = new GregorianCalendar(2003, 3, 1);
  /**
   * Part of every checksum input in both createNumber and isValidNumber, so changing it makes
   * every serial number already issued fail validation.
   */
  private final String salt = "21";
  private final int monthDays;
  private final int extensionDays;
  private final int yearDays;

  public IjazatNama() {
    this.monthDays = 30;
    this.yearDays = 365;
    this.extensionDays = 30;

  }

  /**
   * Serial layout: 1 character product type, 4 characters of days since baseDate, 10 characters of
   * customer id, then the checksum. Anything under 15 characters cannot hold the fixed fields.
   */
  private boolean isValidNumber(String serialNumber, String customerName) {
    if (serialNumber == null || serialNumber.length() < 15) {
      return false;
    }
    String ptype = serialNumber.substring(0, 1);
    String datePart = serialNumber.substring(1, 5);
    String customerId = serialNumber.substring(5, 15);

    if (serialNumber == null || customerName == null
        || serialNumber.trim().length() == 0 || customerName.trim().length() == 0) {
      return false;
    }

    // Only product types belonging to the running program pass here. Any other CURRENT_PROG value
    // skips the type check.
    if (SpamMarshallConfig.CURRENT_PROG == 2) {
      if (!ptype.equals("P") && !(ptype.equals("Q"))) {
        return false;
      }
    } else if (SpamMarshallConfig.CURRENT_PROG == 1) {
      if (!ptype.equals("S") && !ptype.equals("F") && !ptype.equals("W")
          && !ptype.equals("X") && !ptype.equals("I") && !ptype.equals("J")) {
        return false;
      }
    }

    String actualCheckSum = null;
    // Now check the remaining

    try {
      // The day field is parsed back to a number so the hash input matches createNumber, which
      // hashes the plain day count rather than the padded field.
      actualCheckSum = TGlob.createHashCode(customerName, customerId + ptype
          + salt + Integer.parseInt(datePart));

    } catch (NumberFormatException nfe) {
      // The serial number itself is corrupt
      return false;
    }
    // Only the tail after the fixed fields is compared. Type, day count and customer id are bound
    // to it through the hash input.
    return serialNumber.endsWith(actualCheckSum);
  }

  /**
   * Creates the serial number using the customer name, so you can be sure the
   * correct user is using the program.
   * 
   * @param daysFromInception
   *          - if -1, the period is chosen from the product type
   */
  public String createNumber(String ptype, String customerName,
      int customerIdInput, int daysFromInception) {

    // Serial numbers are generated only when CURRENT_PROG is 5. Every other program gets an empty
    // string.
    if (SpamMarshallConfig.CURRENT_PROG != 5) {
      return "";
    }
    TGlob.encryptString(customerName);

    GregorianCalendar currentDate = new GregorianCalendar();
    // Whole days since baseDate, truncated. For example, 36 hours after baseDate gives 1.
    long days = (currentDate.getTimeInMillis() - baseDate.getTimeInMillis())
        / (24L * 60L * 60L * 1000L); // Number of days passed since the baseDate

    if (daysFromInception == -1) {
      if (ptype.equals("S") || ptype.equals("P") || ptype.equals("W")
          || ptype.equals("I")) {
        days = days + yearDays;
      } else if (ptype.equals("F") || ptype.equals("X")) {
        days = days + monthDays;
      } else if (ptype.equals("Q") || ptype.equals("J")) {
        days = days + extensionDays;
      } else {
        LoggingFW.log(30000, this, "Invalid type for createNumber");
        return "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
      }
    } else {
      days = days + daysFromInception;
    }

    String customerId = "" + customerIdInput;
    // The id fills the 10-character field that isValidNumber reads back from positions 5 to 15.
    customerId = TGlob.padStringR(customerId, 10, '0');

    // isValidNumber reads the day field as exactly 4 characters, so the day count has to fit in 4
    // digits.
    String serialNumber = ptype
        + TGlob.padStringR("" + days, 4, '0')
        + customerId
        + TGlob.createHashCode(customerName, customerId + ptype + salt + days);

    return serialNumber;
  }

  /**
   * Creates a serial number whose period depends on the product type.
   * 
   * @param customerName
   *          - Name of the customer the license is created for
   * @param customerIdInput
   *          - this is the user-id for the customer in the database.
   * @return
   */
  public String createNumber(String ptype, String customerName,
      int customerIdInput) {
    return this.createNumber(ptype, customerName, customerIdInput, -1);
  }

  /**
   * Input is the serial-number. Returns the expiration date encoded in it.
   * 
   * @param serialNumber
   * @return
   */
  public String getExpStr(String serialNumber) {
    if (serialNumber == null) {
      return "ERROR";
    }
    try {

      // Expiry is baseDate plus the encoded day count. For example, 30 gives May 1, 2003.
      String daysFromInceptionStr = serialNumber.substring(1, 5);
      int daysFromInception = Integer.parseInt(daysFromInceptionStr);
      GregorianCalendar d = new GregorianCalendar();
      d.setTimeInMillis(baseDate.getTimeInMillis());
      d.add(GregorianCalendar.DATE, daysFromInception);
      return TGlob.formatDateOnly(d.getTimeInMillis());
    } catch (NumberFormatException nfe) {
      return "ERROR";
    } catch (Exception ex) {
      // Any other failure, such as a serial shorter than 5 characters, also yields ERROR.
      return "ERROR";
    }
  }

  /**
   * Returns the first character of the stored serial number, or E when the license file or its
   * SerialNumber entry is missing or unreadable. The serial is not validated here.
   */
  public String getPType() {
    Properties prop = new Properties();
    InputStream is = null;
    try {
      is = new FileInputStream(Registrar.getLicFile());
      prop.load(is);
      is.close();

      String theSN = prop.getProperty("SerialNumber");
      if (theSN == null) {
        return "E";
      }
      return theSN.substring(0, 1);
    } catch (FileNotFoundException fne) {
      return "E";
    } catch (IOException ioe) {
      return "E";
    }
  }

  /**
   * Reads the serial number from the license file and returns the number of
   * days left, or -10000 if it is missing or invalid.
   */
  public int readFile() {
    Properties prop = new Properties();
    InputStream is = null;
    try {
      is = new FileInputStream(Registrar.getLicFile());
      prop.load(is);
      is.close();

      String sn = prop.getProperty("SerialNumber");
      String company = prop.getProperty("CompanyName");

      // The serial must match the stored CompanyName before any days are counted.
      if (!isValidNumber(sn, company)) {
        return -10000;
      }

      return this.numLeft(sn);
    } catch (FileNotFoundException fne) {
      return -10000;
    } catch (IOException ioe) {
      return -10000;
    }
  }

  /**
   * Returns the number of days left for this license.
   */
  public int numLeft(String serialNumber) {

    // Days left is the encoded day count minus the days since baseDate. For example, 4000 encoded
    // and 3990 passed leaves 10. The result is negative once that day has passed.
    String daysFromInceptionStr = serialNumber.substring(1, 5);
    int daysFromInception = 0;
    try {
      daysFromInception = Integer.parseInt(daysFromInceptionStr);
    } catch (NumberFormatException e) {
      LoggingFW.log(30000, this, e.getMessage());
      return -10000;
    }

    GregorianCalendar currentDate = new GregorianCalendar();
    long daysPassed = (currentDate.getTimeInMillis() - baseDate
        .getTimeInMillis())
        / (24L * 60L * 60L * 1000L); // Number of days passed since the
                                     // baseDate

    return daysFromInception - (int) daysPassed;
  }

}
