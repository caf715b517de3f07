package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.rulesengine.AttachmentFilter;
import com.dorvivex.spammarshall.rulesengine.BodyFilter;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.CustomFilter;
import com.dorvivex.spammarshall.rulesengine.HeaderFilter;
import com.dorvivex.spammarshall.rulesengine.MailAction;
import com.dorvivex.spammarshall.rulesengine.RBLServer;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;
import com.dorvivex.spammarshall.rulesengine.SenderFilter;
import com.dorvivex.spammarshall.rulesengine.SubjectFilter;
import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.config.ConfigurationAdapter;
import com.synametrics.commons.util.config.DOMWriter;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a <code>RulesProfile</code>.
 *  <hr>
 *  Profiles are stored in a XML file of their own (one profile = One XML file).
 */
public class RulesProfileAdapter extends ConfigurationAdapter implements RulesProfileSaver {
	
	/**
	 * Rules are stored in this file
	 */
	public static final String RULES_FILE_NAME = "config/Profile_";
	
	/**
	 * Equals RULES_FILE_NAME + 0 + ".xml", so profile id 0 reads and writes the template file
	 * itself.
	 */
	private static final String TEMPLATE_FILE_NAME = "config/Profile_0.xml";
	
	/**
	 * Before saving the rule, the original copy of the rules file is renamed into this entity.
	 * 
	 * @param origFileName	XML file that holds the rules
	 * @return 	a reference to the file that is the backup copy of the "origFileName". 
	 *  			If for some reason, the renamed could not be carried out, null is returned
	 */
	private File backupOriginalFile(String origFileName) {

		File temp = new File(origFileName);
		// The absolute path plus "_TempBackup" is the same file that recoverFromCrash builds from
		// the relative name, because both resolve against the working directory. For example,
		// "config/Profile_3.xml" gives "config/Profile_3.xml_TempBackup".
		File backup = new File(temp.getAbsolutePath() + "_TempBackup");

		// If paranoid, let us verify that the file to be renamed does not already exists
		if (backup.exists()) {
			// Clears any leftover backup so the rename has a free target. The delete result is not
			// checked, so a backup that cannot be removed shows up as a failed rename.
			backup.delete();
		}

		// Also succeeds when the original does not exist, as on the first save of a new profile.
		// The returned File then names nothing on disk, and deleting it later does nothing. Null
		// is returned only when the original exists and cannot be renamed.
		if (temp.renameTo(backup) || new File(origFileName).exists() == false) {
			
			return backup;
			
		} else {
			LoggingFW.log(40000, this, "Could not backup the original word file " + temp.getAbsolutePath() + ". Will NOT save new bayesian rules.");
			
			return null;
		}

	}
	
	/**
	 * Reads the information from the Node and populates the AttachmentFilter object
	 * 
	 * @param aFilter	Filter to be populated
	 * @param aNode			Node has the configuration information which will be read
	 */
	public boolean readAttachmentFilter(AttachmentFilter aFilter, Node aNode) {
		// Attachment filters carry only the shared content fields.
		return readContentFilter(aFilter, aNode);
	}
	
	/**
	 * Reads the information from the Node and populates the BodyFilter object
	 * 
	 * @param aFilter		Filter to be populated
	 * @param aNode			Node has the configuration information which will be read
	 */
	private boolean readBodyFilter(BodyFilter aFilter, Node aNode) {
		String buff = getEmbeddedNodeValue(aNode, "preProcessor");

		// Any value other than "true" in any letter case, including an empty one, reads as false.
		if (buff.equalsIgnoreCase("true")) 
			aFilter.setPreProcessor(true);
		else
			aFilter.setPreProcessor(false);
		// preProcessor is set first; the shared fields and the operator check follow.
		boolean retVal = readContentFilter(aFilter, aNode);
		// Must run after readContentFilter, which sets matchCase from the file; the regular
		// expression operator then overrides whatever the file said.
		if( aFilter.getOperator() == ContentFilter.OPP_REGEX )
			aFilter.setMatchCase(true);
		return retVal;
	}
	
	/**
	 * Read the information from the Node. Populate a ContentFilter object with this information
	 * 
	 * @param aFilter		Object to be populated with the configuration information
	 * @param aNode			Node holds the information to be read
	 */
	private boolean readContentFilter(ContentFilter aFilter, Node aNode) {
		// Operator and weight have no default. A missing or non-numeric value throws
		// NumberFormatException to the caller.
		aFilter.setOperator(Integer.parseInt(getEmbeddedNodeValue(aNode, "operator")));
		aFilter.setValue(getEmbeddedNodeValue(aNode, "searchFor"));
		aFilter.setWeight(Integer.parseInt(getEmbeddedNodeValue(aNode, "weight")));
		// Unlike preProcessor, this comparison is case-sensitive, so "TRUE" reads as false.
		aFilter.setMatchCase(getEmbeddedNodeValue(aNode, "matchCase").equals("true"));

		try {
			// Origin and lastModified may be absent; they then default to 1 and the current time.
			// If either one is non-numeric, both are reset. For example, origin "2" with
			// lastModified "abc" ends with origin 1.
			aFilter.setOrigin(Integer.parseInt(getEmbeddedNodeValue(aNode, "origin", "1")));
			aFilter.setLastModified(Long.parseLong(getEmbeddedNodeValue(aNode, "lastModified", "" + System.currentTimeMillis())));
		} catch (NumberFormatException ex2) {
			aFilter.setOrigin(1);
			aFilter.setLastModified(System.currentTimeMillis());
		}

		return true;
	}
	
	/**
	 * Instantiate a CustomFilter and populate it with the information that is currently
	 * read from the Node. 
	 * 
	 * @param aProfile	The calling class 
	 * @param aNode 		A custom filter in the XML file
	 * @return true if the filter could be populated in the parent class, false otherwise.
	 */
	private boolean readCustomFilter(RulesProfile aProfile, Node aNode) {

		String className = getEmbeddedNodeValue(aNode, "className");

		try {
			// The class named in the file is loaded by reflection and needs a no-argument
			// constructor it can reach. A class that is not a CustomFilter is dropped with no log
			// entry.
			Object aFilter = Class.forName(className).newInstance();

			if (!(aFilter instanceof CustomFilter)) 
				return false;
			CustomFilter cFilter = (CustomFilter) aFilter;

			String buf = getEmbeddedNodeValue(aNode, "enabled");
			// Enabled is applied only when the element is present; otherwise the filter keeps its
			// constructor default.
			if (buf != null) 
				cFilter.setEnabled(buf.equals("true"));

			// Weight falls back to 0 when absent, and origin to 1.
			cFilter.setWeight(Integer.parseInt(getEmbeddedNodeValue(aNode, "weight", "0")));
			cFilter.setOrigin(Integer.parseInt(getEmbeddedNodeValue(aNode, "origin", "1")));
			cFilter.setLastModified(Long.parseLong(getEmbeddedNodeValue(aNode, "lastModified", "" + System.currentTimeMillis())));

			// The filter is added only after every field parses, so one bad number drops the whole
			// filter.
			aProfile.addCustomFilter(cFilter);

			return true;

		} catch (InstantiationException ex) {
			LoggingFW.log(30000, this, "Instation error: " + ex.getMessage());
			return false;
		} catch (IllegalAccessException ex) {
			LoggingFW.log(30000, this, "Illegal access error: " + ex.getMessage());
			return false;
		} catch (ClassNotFoundException ex) {
			LoggingFW.log(30000, this, "Class not found error: " + ex.getMessage());
			return false;
		} catch (NumberFormatException ex) {
			LoggingFW.log(30000, this, "Number format error: " + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Reads the information from the Node and populates the HeaderFilter object
	 * 
	 * @param aFilter		Filter to be populated
	 * @param aNode			Node has the configuration information which will be read
	 */
	public boolean readHeaderFilter(HeaderFilter aFilter, Node aNode) {
		// headerPart is parsed before the shared fields. A missing or non-numeric value throws to
		// the caller.
		aFilter.setHeaderPart(Integer.parseInt(getEmbeddedNodeValue(aNode, "headerPart")));
		return readContentFilter(aFilter, aNode);
	}
	
	/**
	 * Reads the actual profile from the XML file. If the XML file is corrupted, load the
	 * template XML file.
	 * <p>The function calls <code>recoverFromCrash</code> first. If a backup of the
	 * profile was left by a previous crash, it is restored.
	 * 
	 * @param aProfile	RulesProfile object to be populated from the XML file
	 * 
	 * @see #recoverFromCrash	
	 */
	public boolean readProfile(RulesProfile aProfile) {
		
		// Relative to the working directory; profile id 3 gives "config/Profile_3.xml".
		String fName = RULES_FILE_NAME + aProfile.getProfileId() + ".xml";
		
		// Recover from a previous *possible* crash
		recoverFromCrash(fName);
		
		// Is the file present? If not, read the template file
		if (new File(fName).exists() == false) {
			fName = TEMPLATE_FILE_NAME;
			if( new File( fName).exists() == false ) {
				LoggingFW.log( 50000, this, "Template profile not found" );
				// Ends the whole process with status 0 when neither the profile file nor the
				// template exists.
				System.exit( 0 );
			}
		}
		
		// After this call, the lookups below that take no node argument read from whichever file
		// loaded last, the profile or the template.
		if (readConfigFile(fName) == false) {
			LoggingFW.log(40000, this, "Was not able to read " + fName + ". Will use the default profile");
			try {
				// A corrupted profile is reported through LogSubmitter. Any SynametricsException
				// from it is dropped so that reporting never blocks the fallback load.
				LogSubmitter submit = new LogSubmitter();
				StringBuffer buffer = new StringBuffer();
				buffer.append( "This email is a result of profile corruption" ).append( TGlob.LINE_SEP );
				submit.submitLog( buffer );
			} catch( SynametricsException ex ) {}
			
			//Re-read the template profile
			if (readConfigFile(RulesProfileAdapter.TEMPLATE_FILE_NAME) == false) 
				return false; // This is the ultimate failure. Even the default config file was not loaded
		}

		// Set up the rules
		try {
			// A mismatch is only logged; the values read are still applied to aProfile. Any
			// non-numeric value among the plain parseInt fields ends the load with false and
			// leaves the setters that already ran in effect.
			int fileProfileId = Integer.parseInt(getEmbeddedNodeValue("profileId")); 
			if ( fileProfileId != aProfile.getProfileId() ) {
				LoggingFW.log(30000, this, "The profile id read from file is "
					+ fileProfileId+ ", but in memory value = " + aProfile.getProfileId());
			}
			aProfile.setContentWeight(Integer.parseInt(getEmbeddedNodeValue("contentWeight")));
			aProfile.setDomainValidationWeight(Integer.parseInt(getEmbeddedNodeValue("domainWeight")));
			aProfile.setIpWeight(Integer.parseInt(getEmbeddedNodeValue("ipWeight")));
			aProfile.setGreyAreaThreshold(Integer.parseInt(getEmbeddedNodeValue("possibleThreshold")));
			aProfile.setScoreThreshold(Integer.parseInt(getEmbeddedNodeValue("scoreThreshold")));
			// Fields read with getEmbeddedNodeValueInt carry their own fallback, for example 500
			// for deletionThreshold and 70 for bayesianScore.
			aProfile.setProfileVersion( getEmbeddedNodeValueInt("profileVersion", 1 ) );
			aProfile.setBypassAuthenticatedUsers( getEmbeddedNodeValue("bypassAuthenticatedUsers").equals("true") );
			aProfile.setDeletionThreshold( getEmbeddedNodeValueInt("deletionThreshold", 500 ) );
			aProfile.setBayesianInterestingWordCount( getEmbeddedNodeValueInt("bayesianInterestedWord", 10 ) );
			aProfile.setBayesianLearningCurve( getEmbeddedNodeValueInt("bayesianLearningCurve", 5000 ) );
			aProfile.setBayesianMaxRepeat( getEmbeddedNodeValueInt("bayesianMaxRepeat", 2 ) );
			aProfile.setBayesianMinStringLength( getEmbeddedNodeValueInt("bayesianMinStringLength", 3 ) );
			aProfile.setBayesianScoreInSpamMarshall( getEmbeddedNodeValueInt("bayesianScore", 70 ) );
			aProfile.setBayesianStatus( getEmbeddedNodeValueInt("bayesianStatus", 1 ) );
			aProfile.setAutoLearnSender( getEmbeddedNodeValue("autoLearnSender").equals("true") );

		} catch (NumberFormatException nfe) {
			LoggingFW.log(40000, this, "Profile id is not an integer");
			return false;
		}

		// Body filters
		Node aNode = goDeepAndGetElementNode("bodyFilters", 5 );
		NodeList list;
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);
				// The child list also holds the padding text nodes written by saveProfile, so only
				// element nodes are read as entries.
				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					BodyFilter aFilter = new BodyFilter();
					// readContentFilter only ever returns true. A non-numeric operator or weight
					// in one entry throws NumberFormatException out of readProfile instead of
					// skipping that entry.
					if (readBodyFilter(aFilter, aNode)) {
						aProfile.addBodyFilter(aFilter);
						LoggingFW.log( 10000, this, "Read: '" + aFilter.getValue() + "', operator = " + aFilter.getOperatorString());
					}
				}
			}
		}

		// RBL servers
		aNode = goDeepAndGetElementNode("rblServers", 5 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);

				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					RBLServer aServer = new RBLServer();
					if (readRblServer(aServer, aNode)) {
						aProfile.addRBLServer(aServer);
					}
				}
			}
		}
		
		// Header filters
		aNode = goDeepAndGetElementNode("headerFilters", 5 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);

				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					HeaderFilter aFilter = new HeaderFilter();
					if (readHeaderFilter(aFilter, aNode)) {
						aProfile.addHeaderFilter(aFilter);
					}
				}
			}
		}

		// Sender filters
		aNode = goDeepAndGetElementNode("senderFilters", 5 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);

				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					SenderFilter aFilter = new SenderFilter();
					if (readSenderFilter(aFilter, aNode)) {
						aProfile.addSenderFilter(aFilter);
					}
				}
			}
		}

		// Subject filters
		aNode = goDeepAndGetElementNode("subjectFilters", 5 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);

				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					SubjectFilter aFilter = new SubjectFilter();
					if (readSubjectFilter(aFilter, aNode)) {
						aProfile.addSubjectFilter(aFilter);
					}
				}
			}
		}
		
		// Attachment filters
		aNode = goDeepAndGetElementNode("attachmentFilters", 5 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);

				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					AttachmentFilter aFilter = new AttachmentFilter();
					if (readAttachmentFilter(aFilter, aNode)) {
						aProfile.addAttachmentFilter(aFilter);
					}
				}
			}
		}
		
		// Domains that cannot send mails
		aNode = goDeepAndGetElementNode("blackListedDomains", 5 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);

				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					aProfile.addBlackListDomain(getEmbeddedNodeValue(aNode));
				}
			}
		}

		// IP addresses that cannot send mails
		aNode = goDeepAndGetElementNode("blackListedIPs", 5 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);

				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					aProfile.addBlackListedIP(getEmbeddedNodeValue(aNode));
				}
			}
		}
		
		// IP addresses that can send mails, regardless of what other rules say
		aNode = goDeepAndGetElementNode("whiteListedIPs", 5 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				aNode = list.item(i);

				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					aProfile.addWhiteListedIP(getEmbeddedNodeValue(aNode));
				}
			}
		}
		
		// Custom filters
		aNode = goDeepAndGetElementNode("customFilters", 3 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			if (list != null) {
				for (int i = 0; i < list.getLength(); i++) {
					aNode = list.item(i);

					if (aNode.getNodeType() == Node.ELEMENT_NODE) {
						// The result is ignored. A filter that fails to load is skipped, and the
						// other custom filters still load.
						readCustomFilter(aProfile, aNode);
					}
				}

			}
		}
		
		// Parse mail actions
		aNode = goDeepAndGetElementNode("actions", 3 );
		if (aNode != null) {
			list = aNode.getChildNodes();
			if (list != null) {
				// Actions are written into the profile's existing MailAction, so a type absent
				// from the file keeps its current setting.
				MailAction mailAction = aProfile.getMailAction();

				for (int i = 0; i < list.getLength(); i++) {
					aNode = list.item(i);

					if (aNode.getNodeType() == Node.ELEMENT_NODE) {
						Element anAction = (Element) aNode;
						// DOM getAttribute returns an empty string for a missing attribute. That
						// matches none of G, P or S, so such an element is ignored as well.
						String type = anAction.getAttribute("type");

						if (type == null) {
							// Ignore this action element
						} else {
							try {
								// We think we have a valid node
								if (type.equalsIgnoreCase("G")) {
									mailAction.setGoodAction(Integer.parseInt(anAction.getAttribute("value")));
									mailAction.setGoodForwardTo(anAction.getAttribute("forwardTo"));
								} else if (type.equalsIgnoreCase("P")) {
									mailAction.setPossibleAction(Integer.parseInt(anAction.getAttribute("value")));
									mailAction.setPossibleForwardTo(anAction.getAttribute("forwardTo"));
								} else if (type.equalsIgnoreCase("S")) {
									mailAction.setSpamAction(Integer.parseInt(anAction.getAttribute("value")));
									mailAction.setSpamForwardTo(anAction.getAttribute("forwardTo"));
								}
							} catch (NumberFormatException nfe) {
								LoggingFW.log(40000, this, "Unable to read value for mail actions. " + nfe.getMessage());
							}
						}
					}
				} // End of for loop
				return true; // We are done, return
			}
		}
		
		return true;
	}
	
	/**
	 * Reads the information from the Node and populates the RBLServer object
	 * 
	 * @param aServer		Server to be populated
	 * @param aNode			Node has the configuration information which will be read
	 */
	public boolean readRblServer(RBLServer aServer, Node aNode) {

		try {
			// The score is read first. A non-numeric weight, or one that setScore rejects with
			// InvalidInputException, leaves the server out before any other field is set.
			aServer.setScore(Integer.parseInt(getEmbeddedNodeValue(aNode, "weight")));
		} catch (NumberFormatException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return false;
		} catch (InvalidInputException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return false;
		}

		aServer.setDescription(getEmbeddedNodeValue(aNode, "description"));
		aServer.setDomain(getEmbeddedNodeValue(aNode, "domain"));
		aServer.setEnabled(getEmbeddedNodeValue(aNode, "enabled").equalsIgnoreCase("true"));
		aServer.setFirstIPOnly(getEmbeddedNodeValue(aNode, "firstIPOnly").equalsIgnoreCase("true"));
		aServer.setFullName(getEmbeddedNodeValue(aNode, "fullName"));
		aServer.setIpReversed(getEmbeddedNodeValue(aNode, "ipReversed").equalsIgnoreCase("true"));
		aServer.setLookupUrl(getEmbeddedNodeValue(aNode, "lookupURL"));
		aServer.setMsgIfFound(getEmbeddedNodeValue(aNode, "displayMsg"));
		aServer.setResultIfBlackListed(getEmbeddedNodeValue(aNode, "returnedString"));
		aServer.setShortName(getEmbeddedNodeValue(aNode, "shortName"));
		aServer.setSiteUrl(getEmbeddedNodeValue(aNode, "webSite"));

		// If the file did not have these members, then supply one
		aServer.setOrigin(Integer.parseInt(getEmbeddedNodeValue(aNode, "origin", "1" )));
		// Unlike readContentFilter, these two parses have no catch. A non-numeric value throws out
		// of readProfile.
		aServer.setLastModified(Long.parseLong(getEmbeddedNodeValue(aNode, "lastModified", "" + System.currentTimeMillis())));

		return true;
	}
	
	/**
	 * Reads the information from the Node and populates the SenderFilter object
	 * 
	 * @param aFilter		Filter to be populated
	 * @param aNode			Node has the configuration information which will be read
	 */
	public boolean readSenderFilter(SenderFilter aFilter, Node aNode) {
		// domainPart is parsed before the shared fields. A missing or non-numeric value throws to
		// the caller.
		aFilter.setDomainPart(Integer.parseInt(getEmbeddedNodeValue(aNode, "domainPart")));
		return readContentFilter(aFilter, aNode);
	}
	
	/**
	 * Reads the information from the Node and populates the SubjectFilter object
	 * 
	 * @param aFilter		Filter to be populated
	 * @param aNode			Node has the configuration information which will be read
	 */
	public boolean readSubjectFilter(SubjectFilter aFilter, Node aNode) {
		// Subject filters carry only the shared content fields.
		return readContentFilter(aFilter, aNode);
	}
	
	/**
	 * Recover from a previous crash.
	 * 
	 * @param fName		XML file which holds the rules
	 */
	private void recoverFromCrash(String fName) {
		// The suffix must stay identical to the one in backupOriginalFile, or a backup left by an
		// interrupted save is never found.
		File crashFile = new File(fName + "_TempBackup");
		File corruptedFile = new File(fName);

		if (crashFile.exists()) {
			// We have a backup copy of the profile file. Move it back to the proper file name
			if (corruptedFile.exists()) {
				// If a backup exists, the main file is taken to be a half-written save. It is
				// removed first so the rename has a free target. If it cannot be deleted, the
				// backup stays where it is and the main file is read as is.
				if (!corruptedFile.delete()) {
					LoggingFW.log(40000, this, "Unable to delete the corrupted profile file. Cannot recover from a previous crash");
					return;
				}
			}

			if (crashFile.renameTo(corruptedFile)) {
				LoggingFW.log(20000, this, "Successfully recovered from a previous profile crash");
			} else {
				LoggingFW.log(40000, this, "Unable to rename the backup to corrupted profile file. Cannot recover from a previous crash");
			}
		}
	}
	
	/**
	 * Save an AttachmentFilter object
	 * 
	 * @param aFilter		Filter object that has the rules to be saved
	 * @param parentNode		Parent of the node which will be eventually appended
	 */
	private boolean saveAttachmentFilter(AttachmentFilter aFilter, Node parentNode) {
		// Attachment filters carry only the shared content fields.
		return saveContentFilter(aFilter, parentNode);
	}

	/**
	 * Save a BodyFilter object
	 * 
	 * @param aFilter		Filter object that has the rules to be saved
	 * @param parentNode		Parent of the node which will be eventually appended
	 */
	private boolean saveBodyFilter(BodyFilter aFilter, Node parentNode) {
		// preProcessor is written ahead of the shared content fields. It is read back by element
		// name by readBodyFilter.
		Node aNode = document.createElement("preProcessor");
		aNode.appendChild(document.createTextNode("" + aFilter.isPreProcessor()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		return saveContentFilter(aFilter, parentNode);
	}

	/**
	 * Save a ContentFilter object
	 * 
	 * @param aFilter		Filter object that has the rules to be saved
	 * @param parentNode		Parent of the node which will be eventually appended
	 */
	public boolean saveContentFilter(ContentFilter aFilter, Node parentNode) {
		Node aNode = document.createElement("operator");
		aNode.appendChild(document.createTextNode("" + aFilter.getOperator()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("searchFor");
		aNode.appendChild(document.createTextNode(aFilter.getValue()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("weight");
		aNode.appendChild(document.createTextNode("" + aFilter.getWeight()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("origin");
		aNode.appendChild(document.createTextNode("" + aFilter.getOrigin()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("matchCase");
		aNode.appendChild(document.createTextNode("" + aFilter.isMatchCase()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("lastModified");
		aNode.appendChild(document.createTextNode("" + aFilter.getLastModified()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);
		// Closing padding for the filter element. Every filter save ends here or, for custom
		// filters and RBL servers, with a pad of its own.
		parentNode.appendChild(extraPadding(2));
		
		return true;
	}
	
	/**
	 * Save a CustomFilter object
	 * 
	 * @param aFilter		Filter object that has the rules to be saved
	 * @param parentNode		Parent of the node which will be eventually appended
	 */
	private boolean saveCustomFilter(CustomFilter aFilter, Node parentNode) {
		Node aNode = document.createElement("className");
		// The runtime class name is what readCustomFilter passes to Class.forName. Renaming or
		// moving a custom filter class makes saved profiles drop that filter on the next read.
		aNode.appendChild(document.createTextNode("" + aFilter.getClass().getName()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("weight");
		aNode.appendChild(document.createTextNode("" + aFilter.getWeight()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("enabled");
		aNode.appendChild(document.createTextNode("" + aFilter.isEnabled()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("origin");
		aNode.appendChild(document.createTextNode("" + aFilter.getOrigin()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("lastModified");
		aNode.appendChild(document.createTextNode("" + aFilter.getLastModified()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);
		parentNode.appendChild(extraPadding(2));

		return true;
	}
	
	/**
	 * Save a HeaderFilter
	 * 
	 * @param aFilter		Filter object that has the rules to be saved
	 * @param parentNode		Parent of the node which will be eventually appended
	 */
	private boolean saveHeaderFilter(HeaderFilter aFilter, Node parentNode) {
		Node aNode = document.createElement("headerPart");
		aNode.appendChild(document.createTextNode("" + aFilter.getHeaderPart()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		return saveContentFilter(aFilter, parentNode);
	}
	
	/**
	 * Save mail actions
	 * 
	 * @param aProfile	Profile object having the rules to be saved
	 * @param rootNode 	Parent of the node which will be eventually appended
	 * 
	 * @exception DOMException	if the action nodes could not be created or appended
	 */
	private void saveMailActions(RulesProfile aProfile, Node rootNode) throws DOMException {
		// Write out mail actions
		Node aNode = document.createElement("actions");
		MailAction action = aProfile.getMailAction();

		Element oneAction = document.createElement("action");
		// Written in the order G, S, P. readProfile matches each action by its type attribute, so
		// this order carries no meaning.
		oneAction.setAttribute("type", "G");
		oneAction.setAttribute("value", "" + action.getGoodAction());
		oneAction.setAttribute("forwardTo", action.getGoodForwardTo());

		aNode.appendChild(extraPadding(2));
		aNode.appendChild(oneAction);

		oneAction = document.createElement("action");
		oneAction.setAttribute("type", "S");
		oneAction.setAttribute("value", "" + action.getSpamAction());
		oneAction.setAttribute("forwardTo", action.getSpamForwardTo());

		aNode.appendChild(extraPadding(2));
		aNode.appendChild(oneAction);

		oneAction = document.createElement("action");
		oneAction.setAttribute("type", "P");
		oneAction.setAttribute("value", "" + action.getPossibleAction());
		oneAction.setAttribute("forwardTo", action.getPossibleForwardTo());

		aNode.appendChild(extraPadding(2));
		aNode.appendChild(oneAction);
		aNode.appendChild(extraPadding(1));
		
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);
		rootNode.appendChild(extraPadding(1));
	}
	
	/**
	 * Stores the profile to a XML file.
	 * <p>The name of the XML file it predetermined way, based on the 
	 * profile id that is passed to this method. 
	 * <p>Make a backup copy of the current file. If the program is 
	 * terminated abruptly for any reason, the next time <code>readProfile</code> method 
	 * is called, it attempts to recover from the previous crash.
	 * 
	 * @param aProfile	Profile to be saved into an XML file
	 */
	public boolean saveProfile(RulesProfile aProfile) {
		boolean retVal = true;

		LoggingFW.log(10000, this, "About to a profile. File name is " + aProfile.getProfileId());

		// Create the document. All XML trees include a Document object - you can look at this as the root of your tree
		document = createNewDocument();

		// Create the root element
		Node rootNode = document.createElement("SpamMarshallProfile");
		document.appendChild(rootNode);

		Node aNode = document.createElement("profileId");
		aNode.appendChild(document.createTextNode("" + aProfile.getProfileId()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("contentWeight");
		aNode.appendChild(document.createTextNode("" + aProfile.getContentWeight()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("domainWeight");
		aNode.appendChild(document.createTextNode("" + aProfile.getDomainValidationWeight()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ipWeight");
		aNode.appendChild(document.createTextNode("" + aProfile.getIpWeight()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("scoreThreshold");
		aNode.appendChild(document.createTextNode("" + aProfile.getScoreThreshold()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("possibleThreshold");
		aNode.appendChild(document.createTextNode("" + aProfile.getGreyAreaThreshold()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);
		
		aNode = document.createElement("profileVersion");
		aNode.appendChild(document.createTextNode("" + aProfile.getProfileVersion()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("bypassAuthenticatedUsers");
		aNode.appendChild(document.createTextNode("" + aProfile.isBypassAuthenticatedUsers()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("autoLearnSender");
		aNode.appendChild(document.createTextNode("" + aProfile.isAutoLearnSender()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("deletionThreshold");
		aNode.appendChild(document.createTextNode("" + aProfile.getDeletionThreshold()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("bayesianInterestedWord");
		aNode.appendChild(document.createTextNode("" + aProfile.getBayesianInterestingWordCount()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("bayesianLearningCurve");
		aNode.appendChild(document.createTextNode("" + aProfile.getBayesianLearningCurve()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("bayesianMaxRepeat");
		aNode.appendChild(document.createTextNode("" + aProfile.getBayesianMaxRepeat()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("bayesianMinStringLength");
		aNode.appendChild(document.createTextNode("" + aProfile.getBayesianMinStringLength()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("bayesianScore");
		aNode.appendChild(document.createTextNode("" + aProfile.getBayesianScoreInSpamMarshall()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("bayesianStatus");
		aNode.appendChild(document.createTextNode("" + aProfile.getBayesianStatus()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// RBL servers
		//
		aNode = document.createElement("rblServers");
		List filters = aProfile.getRBLServers();
		for (int i = 0; i < filters.size(); i++) {

			Node bFilter = document.createElement("rblServer");
			// The && short-circuits: once any save call returns false, every later entry in every
			// list still gets its empty element appended, but its fields are never written into
			// it.
			retVal = retVal && saveRblServer((RBLServer) filters.get(i), bFilter);

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(bFilter);
			// The last entry gets level 1 padding so the list's closing tag lines up with the
			// root's children. Three entries give pads 2,2,2,2,2,1.
			aNode.appendChild(extraPadding((i == filters.size() - 1) ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// Body filters
		//
		aNode = document.createElement("bodyFilters");
		filters = aProfile.getBodyFilters();
		for (int i = 0; i < filters.size(); i++) {

			Node bFilter = document.createElement("bodyFilter");
			retVal = retVal && saveBodyFilter((BodyFilter) filters.get(i), bFilter);

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(bFilter);
			aNode.appendChild(extraPadding((i == filters.size() - 1) ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// Attachment filters
		//
		aNode = document.createElement("attachmentFilters");
		filters = aProfile.getAttachmentFilters();
		for (int i = 0; i < filters.size(); i++) {

			Node bFilter = document.createElement("attachmentFilter");
			retVal = retVal && saveAttachmentFilter((AttachmentFilter) filters.get(i), bFilter);

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(bFilter);
			aNode.appendChild(extraPadding((i == filters.size() - 1) ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// Subject filters
		//
		aNode = document.createElement("subjectFilters");
		filters = aProfile.getSubjectFilters();
		for (int i = 0; i < filters.size(); i++) {

			Node bFilter = document.createElement("subjectFilter");
			retVal = retVal && saveSubjectFilter((SubjectFilter) filters.get(i), bFilter);

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(bFilter);
			aNode.appendChild(extraPadding((i == filters.size() - 1) ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// Sender filters
		//
		aNode = document.createElement("senderFilters");
		filters = aProfile.getSenderFilters();
		for (int i = 0; i < filters.size(); i++) {

			Node bFilter = document.createElement("senderFilter");
			retVal = retVal && saveSenderFilter((SenderFilter) filters.get(i), bFilter);

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(bFilter);
			aNode.appendChild(extraPadding((i == filters.size() - 1) ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// Header filters
		//
		aNode = document.createElement("headerFilters");
		filters = aProfile.getHeaderFilters();
		for (int i = 0; i < filters.size(); i++) {

			Node bFilter = document.createElement("headerFilter");
			retVal = retVal && saveHeaderFilter((HeaderFilter) filters.get(i), bFilter);

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(bFilter);
			aNode.appendChild(extraPadding((i == filters.size() - 1) ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// Black listed domains
		//
		aNode = document.createElement("blackListedDomains");
		Iterator domains = aProfile.getBlackListedDomain();
		while (domains.hasNext()) {

			String oneDomain = (String) domains.next();
			Node nDomain = document.createElement("blackListedDomain");
			nDomain.appendChild(document.createTextNode(oneDomain));

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(nDomain);
			aNode.appendChild(extraPadding(2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// Black listed IP addresses
		//
		aNode = document.createElement("blackListedIPs");
		domains = aProfile.getBlackListedIP();
		while (domains.hasNext()) {

			String oneDomain = (String) domains.next();
			Node nDomain = document.createElement("blackListedIP");
			nDomain.appendChild(document.createTextNode(oneDomain));

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(nDomain);
			aNode.appendChild(extraPadding(1));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);
		
		//
		// White listed IP addresses
		//
		aNode = document.createElement("whiteListedIPs");
		domains = aProfile.getWhiteListedIP();
		while (domains.hasNext()) {

			String oneDomain = (String) domains.next();
			Node nDomain = document.createElement("whiteListedIP");
			nDomain.appendChild(document.createTextNode(oneDomain));

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(nDomain);
			aNode.appendChild(extraPadding(1));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		//
		// Custom filters
		//
		aNode = document.createElement("customFilters");
		filters = aProfile.getCustomFilters();
		for (int i = 0; i < filters.size(); i++) {

			Node bFilter = document.createElement("customFilter");
			retVal = retVal && saveCustomFilter((CustomFilter) filters.get(i), bFilter);

			aNode.appendChild(extraPadding(2));
			aNode.appendChild(bFilter);
			aNode.appendChild(extraPadding((i == filters.size() - 1) ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// The actions element is the last child before the root's closing padding.
		saveMailActions(aProfile, rootNode);

		// Make the last padding
		rootNode.appendChild(extraPadding(0));

		// We now save the document to a file.
		String oldEncoding = DOMWriter.getWriterEncoding(); // Remember the old encoding

		// Need Latin 1 encoding
		DOMWriter.setWriterEncoding("ISO-8859-1");

		// Back up the original copy of rules, so if the save fails the next
		// read can restore it through the crash recovery
		File backup = backupOriginalFile(RULES_FILE_NAME + aProfile.getProfileId() + ".xml");

		// A null backup does not stop this write. On success the backup is deleted. On failure it
		// is left in place, and the next readProfile call restores it over whatever was written.
		if (saveDocument(RULES_FILE_NAME + aProfile.getProfileId() + ".xml")) {
			// Delete the backup file, we do not need it anymore
			if (backup != null)
				backup.delete();
			LoggingFW.log(10000, this, "Successfully deleted the backup profile");

		} else {
			LoggingFW.log(40000, this, "Could not save a Profile. Next time the Rules engine starts it will use the crash recovery system to restore rules.");
			retVal = false;
		}

		// Switch to the default encoding, if one was previously set
		if (oldEncoding != null && oldEncoding.length() > 0) {
			DOMWriter.setWriterEncoding("DEFAULT");
		}

		// True only if every save call did and the file was written.
		return retVal;
	}
	
	/**
	 * Save an RBL server
	 *  
	 * @param rblServer		Server that has the rules to be saved
	 * @param parentNode		The parent node of the node which would eventually be appended
	 */
	private boolean saveRblServer(RBLServer rblServer, Node parentNode) {

		Node aNode = document.createElement("description");
		aNode.appendChild(document.createTextNode(rblServer.getDescription()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("domain");
		aNode.appendChild(document.createTextNode(rblServer.getDomain()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("fullName");
		aNode.appendChild(document.createTextNode(rblServer.getFullName()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("lookupURL");
		aNode.appendChild(document.createTextNode(rblServer.getLookupUrl()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("displayMsg");
		aNode.appendChild(document.createTextNode(rblServer.getMsgIfFound()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("returnedString");
		aNode.appendChild(document.createTextNode(rblServer.getResultIfBlackListed()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("weight");
		aNode.appendChild(document.createTextNode("" + rblServer.getScore()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("shortName");
		aNode.appendChild(document.createTextNode(rblServer.getShortName()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("webSite");
		aNode.appendChild(document.createTextNode(rblServer.getSiteUrl()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("enabled");
		aNode.appendChild(document.createTextNode("" + rblServer.isEnabled()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("firstIPOnly");
		aNode.appendChild(document.createTextNode("" + rblServer.isFirstIPOnly()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("ipReversed");
		aNode.appendChild(document.createTextNode("" + rblServer.isIpReversed()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("origin");
		aNode.appendChild(document.createTextNode("" + rblServer.getOrigin()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		aNode = document.createElement("lastModified");
		aNode.appendChild(document.createTextNode("" + rblServer.getLastModified()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);
		parentNode.appendChild(extraPadding(2));

		return true;
	}

	/**
	 * Save a SenderFilter
	 *  
	 * @param aFilter		Filter object that has the rules to be saved
	 * @param parentNode		The parent node of the node which would eventually be appended
	 */
	private boolean saveSenderFilter(SenderFilter aFilter, Node parentNode) {
		Node aNode = document.createElement("domainPart");
		aNode.appendChild(document.createTextNode("" + aFilter.getDomainPart()));
		parentNode.appendChild(extraPadding(3));
		parentNode.appendChild(aNode);

		return saveContentFilter(aFilter, parentNode);
	}
	
	/**
	 * Save a SubjectFilter object
	 *  
	 * @param aFilter		Filter object that has the rules to be saved
	 * @param parentNode		The parent node of the node which would eventually be appended
	 */
	private boolean saveSubjectFilter(SubjectFilter aFilter, Node parentNode) {
		// Subject filters carry only the shared content fields.
		return saveContentFilter(aFilter, parentNode);
	}
}
