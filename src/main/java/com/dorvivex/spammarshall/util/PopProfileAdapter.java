/*
 * Reads and writes a single mail account profile as its own XML file named
 * config/PMP_<fileName>.xml. The file has elements for email, full name, host, profile name,
 * protocol, password and uid. readProfile copies each element's text into a PopProfile, and
 * saveProfile builds a new document under the same tag names, so a saved file can be read back
 * field for field.
 */
package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.popmarshall.PopProfile;
import com.synametrics.commons.util.config.ConfigurationAdapter;

import java.io.File;

import org.w3c.dom.Node;

public class PopProfileAdapter extends ConfigurationAdapter {

  /**
   * The prefix and the .xml suffix are added on both read and write, so callers pass only the bare
   * name; home maps to config/PMP_home.xml.
   */
  private static final String PROFILE_FILE_PREFIX = "config/PMP_";

  public boolean readProfile(PopProfile aProfile, String fileName) {

    String profileFileName = PROFILE_FILE_PREFIX + fileName + ".xml";
    // A missing file and an unreadable file both return false before any setter runs, so aProfile
    // is left unchanged.
    if (!new File(profileFileName).exists()) {
      return false;
    }

    if (!readConfigFile(profileFileName)) {
      return false;
    }

    aProfile.setEmail(getEmbeddedNodeValue("email"));
    aProfile.setFullName(getEmbeddedNodeValue("fullName"));
    aProfile.setHost(getEmbeddedNodeValue("host"));
    aProfile.setProfileName(getEmbeddedNodeValue("profileName"));
    aProfile.setProtocol(getEmbeddedNodeValue("protocol"));
    aProfile.setPwd(getEmbeddedNodeValue("password"));
    aProfile.setUid(getEmbeddedNodeValue("uid"));
    return true;

  }

  public void saveProfile(PopProfile aProfile, String fileName) {
    document = createNewDocument();
    Node rootNode, aNode;
    rootNode = document.createElement("SpamMarshallPopImapProfile");
    document.appendChild(rootNode);
    aNode = document.createElement("email");
    // Concatenating with an empty string turns a null here into the text "null" for the first four
    // fields; protocol, password and uid are passed as they are.
    aNode.appendChild(document.createTextNode("" + aProfile.getEmail()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("fullName");
    aNode.appendChild(document.createTextNode("" + aProfile.getFullName()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("host");
    aNode.appendChild(document.createTextNode("" + aProfile.getHost()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("profileName");
    aNode.appendChild(document.createTextNode("" + aProfile.getProfileName()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("protocol");
    aNode.appendChild(document.createTextNode(aProfile.getProtocol()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("password");
    aNode.appendChild(document.createTextNode(aProfile.getPwd()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("uid");
    aNode.appendChild(document.createTextNode(aProfile.getUid()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    rootNode.appendChild(extraPadding(0));

    saveDocument(PROFILE_FILE_PREFIX + fileName + ".xml");
  }

}
