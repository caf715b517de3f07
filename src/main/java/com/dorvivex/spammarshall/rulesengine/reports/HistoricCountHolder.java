/*
 * Holds one report date's spam, possible-spam and good counts and derives their total as the sum
 * of the three. Sorting is decided by the sortOrder of the object whose compareTo is called, so
 * every element in a collection should get the same order before it is sorted. The counts stay
 * null until their setters run, and reading or summing an unset count throws NullPointerException.
 */
package com.dorvivex.spammarshall.rulesengine.reports;

import java.util.Date;

public class HistoricCountHolder
                implements Comparable
{
        private Date reportDate;
        private Integer spamCount;
        private Integer possibleSpamCount;
        private Integer goodCount;
        /**
         * Only filled in by calculateTotalEmails, which getTotalEmails calls each time.
         */
        private Integer totalEmails;
        /**
         * Defaults to 0, which falls through to date order.
         */
        private int sortOrder;

        public void HistoricCountHolder()
        {
        }

        public void calculateTotalEmails()
        {
                // Example: good 10, possible 4 and spam 6 give a total of 20.
                this.totalEmails = new Integer(this.goodCount.intValue() + this.possibleSpamCount.intValue() + this.spamCount.intValue());
        }

        // Sort orders 2 to 5 sort descending by spam, possible spam, good and total counts;
        // any other order sorts ascending by report date.
        public int compareTo(Object object)
        {
                if (this.sortOrder == 2)
                {
                        // Negating reverses natural order so larger counts come first: spam 7
                        // against 3 compares as 1, negated to -1, placing 7 ahead.
                        return -this.spamCount.compareTo(((HistoricCountHolder)object).spamCount);
                }
                if (this.sortOrder == 3)
                {
                        return -this.possibleSpamCount.compareTo(((HistoricCountHolder)object).possibleSpamCount);
                }
                if (this.sortOrder == 4)
                {
                        return -this.goodCount.compareTo(((HistoricCountHolder)object).goodCount);
                }
                if (this.sortOrder == 5)
                {
                        // totalEmails is null until calculateTotalEmails or getTotalEmails has run
                        // on both objects.
                        return -this.totalEmails.compareTo(((HistoricCountHolder)object).totalEmails);
                }
                return this.reportDate.compareTo(((HistoricCountHolder)object).reportDate);
        }

        public int getGoodCount()
        {
                return this.goodCount.intValue();
        }

        public int getPossibleSpamCount()
        {
                return this.possibleSpamCount.intValue();
        }

        public Date getReportDate()
        {
                return this.reportDate;
        }

        public int getSpamCount()
        {
                return this.spamCount.intValue();
        }

        public int getTotalEmails()
        {
                calculateTotalEmails();
                return this.totalEmails.intValue();
        }

        public void setGoodCount(int goodCount)
        {
                this.goodCount = new Integer(goodCount);
        }

        public void setPossibleSpamCount(int possibleSpamCount)
        {
                this.possibleSpamCount = new Integer(possibleSpamCount);
        }

        public void setReportDate(Date reportDate)
        {
                this.reportDate = reportDate;
        }

        public void setSortOrder(int sortOrder)
        {
                this.sortOrder = sortOrder;
        }

        public void setSpamCount(int spamCount)
        {
                this.spamCount = new Integer(spamCount);
        }
}
