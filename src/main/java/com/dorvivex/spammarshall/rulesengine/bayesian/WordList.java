package com.dorvivex.spammarshall.rulesengine.bayesian;

import com.dorvivex.spammarshall.rulesengine.FormattedEmail;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Text file layout: header lines, then a blank line, then one "count TAB word" line per entry.
 */
public class WordList implements Serializable {

	/**
	 * Representation for a list of distinct words and their number of
	 * occurances
	 */

	private long corpusCount;
	private int minStringLength;
	static final long serialVersionUID = 6366565399283559570L;

	private HashMap words; // key : word, value: (OccurrenceCount) number of occurances

	/**
	 * Word List constructor
	 */
	public WordList(long corpusCount, int minStringLength) {
		words = new HashMap(1000, 0.8f);
		this.corpusCount = corpusCount;
		this.minStringLength = minStringLength;
	}

	public WordList() {
		words = new HashMap(1000, 0.8f);
		// corpusCount starts at 1, not 0, so a fresh list already counts one corpus before any
		// training.
		corpusCount = 1;
		minStringLength = 3;
	}

	/**
	 * Returns the number of corpus (e.g. emails) used to train this data set
	 * 
	 * @return The number of corpus used to form this data set
	 */
	public long getCorpusCount() {
		return corpusCount;
	}

	public int getMinStringLength() {
		return minStringLength;
	}

	/**
	 * Returns the number of occurances of a word
	 */
	public double getWord(String s) {
		// Unknown words give 0 rather than an error.
		OccurrenceCount c = (OccurrenceCount) words.get(s);
		if (c == null)
			return 0;
		return c.getValue();
	}

	/**
	 * Counts the number of words
	 * 
	 * @return The size of the HashMap
	 */
	public int getWordCount() {
		if (words == null)
			return 0;
		return words.size();
	}

	/**
	 * Reads a word file into a WordList object
	 * 
	 * @param wordFile
	 *            File containing the list of words
	 * @return Always 0
	 */
	public int readWordList(File wordFile) {
		int result = 0;

		// See if the backup file exists
		File backupFile = new File(wordFile.getAbsolutePath() + "_bak");
		// A save that fails after its rename leaves the "_bak" file as the more complete copy,
		// which is then loaded here.
		if (backupFile.exists()) {
			// If both exists, load the larger one
			if (wordFile.exists() && backupFile.length() > wordFile.length())
				wordFile = backupFile;
			else if (!wordFile.exists())
				wordFile = backupFile;
		}

		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new FileReader(
					wordFile));
			// Step #1: we are reading preliminary information until we hit an
			// empty line
			boolean wordsStarted = false;
			while (true) {
				String oneLine = reader.readLine();
				if (oneLine == null)
					break;
				if (!wordsStarted) {
					if (oneLine.startsWith("CorpusCount: ")) {
						// 13 is the length of "CorpusCount: ". The value is parsed as an int, so a
						// count above Integer.MAX_VALUE throws NumberFormatException.
						corpusCount = Integer.parseInt(oneLine.substring(13));
					}
					// "MinLenght: " (11 chars) matches exactly what saveWordList writes; changing
					// the spelling on one side breaks reading.
					if (oneLine.startsWith("MinLenght: ")) {
						minStringLength = Integer
								.parseInt(oneLine.substring(11));
					}
					// The first blank line ends the header; the comment line written at the top is
					// ignored.
					if (oneLine.trim().length() == 0) {
						wordsStarted = true;
					}
				} else // Building the table
				{
					// Get the OccurenceCount. We are using a pattern of :
					// [OccurenceTimes][TAB][Word]
					int pos = oneLine.indexOf("\t");
					// pos > 0 skips lines with no tab or an empty count; a word that appears again
					// replaces its earlier count.
					if (pos > 0) {
						OccurrenceCount oc = new OccurrenceCount();
						oc.value = Integer.parseInt(oneLine.substring(0, pos));
						words.put(oneLine.substring(pos + 1), oc);
					}
				}
			}
		}
		catch (IOException ex) {
			LoggingFW.log(40000, this,
					"Error reading word file. Message: " + ex.getMessage());
		} catch (NumberFormatException nfe) {
			// Header values and entries read before the bad line are kept.
			LoggingFW
					.log(40000, this,
							"Words file seems to be corrupted. It is not in the expected format");
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ex) {
			}
		}
		return result;
	}

	public int readWordList(String fileName) {
		return readWordList(new File(fileName));
	}

	/**
	 * Writes a WordList to a text file.
	 * 
	 * @param fileName
	 *            The name of the file to update
	 */
	public void saveWordList(String fileName) {
		saveWordList(new File(fileName));
	}

	/**
	 * Writes a WordList to a text file.
	 * 
	 * @param wordFile
	 *            The file to update
	 */
	public synchronized void saveWordList(File wordFile) {
		// Programs 4 and 5 do not update the HAM/SPAM list
		if (SpamMarshallConfig.CURRENT_PROG == 5
				|| SpamMarshallConfig.CURRENT_PROG == 4)
			return;

		try {
			// Make a backup copy of the original file
			File tempFile = new File(wordFile.getAbsolutePath());
			File backupFile = new File(tempFile.getAbsolutePath() + "_bak");
			// Order: rename the current file to "_bak", write a fresh file, then delete the
			// backup. If writing fails, the backup stays for readWordList.
			if (backupFile.exists())
				backupFile.delete();
			// renameTo also fails when no file exists yet; that case goes on to write a new file.
			if (!tempFile.renameTo(backupFile)) {
				if (wordFile.exists()) {
					LoggingFW.log(40000, this,
							"Could not backup the original word file "
									+ tempFile.getAbsolutePath()
									+ ". Will NOT save new bayesian rules.");
					return;
				}
			}

			FileWriter fw = new FileWriter(wordFile);
			PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
			pw.println("#Do NOT modify the contents of this file manually");
			pw.println("CorpusCount: " + corpusCount);
			pw.println("MinLenght: " + minStringLength);
			pw.println("");

			String aWord;
			OccurrenceCount oCount;
			// Entries are written in HashMap order, not sorted.
			for (Iterator i = words.keySet().iterator(); i.hasNext();) {
				aWord = (String) i.next();
				oCount = (OccurrenceCount) words.get(aWord);
				pw.println(oCount.getValue() + "\t" + aWord);
			}
			pw.close();
			fw.close();
			// PrintWriter keeps write errors to itself; on one the backup stays
			if (pw.checkError())
				throw new IOException("Could not write " + wordFile.getAbsolutePath());
			backupFile.delete();
		} catch (IOException ex) {
			LoggingFW.log(40000, this,
					"Unable to save WordFile for either HAM or SPAM. Message: "
							+ ex.getMessage());
		}
	}

	/**
	 * Modifies the minimal length of strings that we process
	 * 
	 * @param minStringLength
	 *            The minimum length string that we should process
	 */
	public void setMinStringLength(int minStringLength) {
		this.minStringLength = minStringLength;
	}

	/**
	 * Reports statistics of this data set and return the top uLimit value in[0]
	 * of each row and count in[1] of each row.
	 * 
	 * @param uLimit
	 *            The number of items requested
	 * @return [0][0] = word1; [0][1] = count1; ... ;
	 *         [uLimit-1][0]=word[uLimit];[uLimit-1][1]=count[uLimit]
	 */
	public Object[][] topWords(int uLimit) {

		// Rows beyond the number of distinct words stay null; a negative uLimit throws
		// NegativeArraySizeException.
		Object[][] result = new Object[uLimit][2];

		// Populate and return the 2D array (top uLimit words)
		TreeSet sorter = new TreeSet(new OccurenceSorter());

		if (words == null) {
			LoggingFW.log(30000, this, "No words available");
			return result;
		}

		Set s = words.entrySet();
		// Every entry is sorted on each call, whatever uLimit is.
		sorter.addAll(s);

		Iterator i = sorter.iterator();
		String word;
		OccurrenceCount eCount;
		Integer eValue;
		Map.Entry e;
		for (int inSet = 0; inSet < uLimit; inSet++) {
			if (!i.hasNext())
				break;
			e = (Map.Entry) i.next();
			word = (String) e.getKey();
			eCount = (OccurrenceCount) e.getValue();
			eValue = new Integer(eCount.getValue());
			result[inSet][0] = word;
			result[inSet][1] = eValue;
		}

		return result;
	}

	/**
	 * Updates an existing word list with a mail text. If any word does not exist, it will be added to the list
	 * 
	 * @param mailText
	 *            Text of mail message (not RFC822 format)
	 */
	public synchronized void update(String mailText) {

		if (mailText == null || mailText.length() == 0)
			return;

		// Splits on whitespace, '.', '/', ',' and ':'. Adjacent separators give empty strings,
		// which the length check drops while minStringLength is above 0.
		String[] allWords = mailText.split("[\\s\\./,:]");
		if (allWords == null)
			return;

		for (int i = 0; i < allWords.length; i++) {
			// Get the word
			String oneWord = allWords[i].trim();

			// Check if we should add this word
			if (oneWord.length() >= minStringLength) {
				// Increment if exists
				OccurrenceCount oCount = (OccurrenceCount) words.get(oneWord);
				if (oCount == null) {
					oCount = new OccurrenceCount();
					words.put(oneWord, oCount);
				}

				// Increment value
				oCount.increment();
			}
		}
		// Each non-empty text counts as one corpus, even if no word reaches minStringLength.
		corpusCount++;
	}

	/**
	 * Updates an existing word list with a mail text. If any word does not exist, it will be added to the list
	 * 
	 * @param mailText
	 *            Text of mail message (not RFC822 format)
	 */
	public synchronized void updateOld(String mailText) {

		if (mailText == null || mailText.length() == 0)
			return;

		// Splits on whitespace only, so punctuation stays attached to words, unlike update.
		StringTokenizer st = new StringTokenizer(mailText);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.length() >= minStringLength) {
				// Increment if exists
				OccurrenceCount c = (OccurrenceCount) words.get(s);
				if (c == null) {
					c = new OccurrenceCount();
					words.put(s, c);
				}

				// Increment value
				c.increment();
			}
		}
		corpusCount++;
	}

	/**
	 * Updates an existing word list with a raw RFC822 email message
	 * 
	 * @param mailText
	 *            Text of mail message in RFC822
	 */
	public void updateRFC822(String mailText) {
		FormattedEmail fEmail = new FormattedEmail(mailText);
		update(fEmail.getBayesianBody());
	}

	/**
	 * Updates an existing word list with 1 word. If the word does not exist, it will be added
	 * 
	 * @param oneWord
	 *            One word to be added to the corpus
	 */
	public void updateWord(String oneWord) {
		// corpusCount is not changed here; a null word throws.
		if (oneWord.length() >= minStringLength) {
			// Increment if exists
			OccurrenceCount oCount = (OccurrenceCount) words.get(oneWord);
			if (oCount == null) {
				oCount = new OccurrenceCount();
				words.put(oneWord, oCount);
			}

			// Increment value
			oCount.increment();
		}
	}
}
