/*
 * Loads and stores the PopMarshall settings kept in config/PopMarshallConfig.xml, together with
 * the per-account profile files that it lists. readProfile copies the simple values from the XML
 * into the frame. It then loads each entry under popProfiles through PopProfileAdapter and appends
 * it to the frame's list. saveProfile does the reverse: it writes each profile to its own file
 * first and then records that file name in the main document, which it rebuilds from scratch. Both
 * methods work on the document held by the inherited ConfigurationAdapter.
 */
package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.popmarshall.PopMarshallFrame;
import com.dorvivex.spammarshall.popmarshall.PopProfile;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.config.ConfigurationAdapter;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for reading / writing the config for pop-marshall
 */
public class PopMarshallAdapter extends ConfigurationAdapter {

  public final String POP_MARSHALL_PROFILE_FILENAME = "config/PopMarshallConfig.xml";

  /**
   * Returns a filled profile, or null when the profile file is missing or can't be read, so that
   * readProfile can skip bad entries.
   */
  public PopProfile addProfile(String fileName) {
    PopProfileAdapter pAdapter = new PopProfileAdapter();
    PopProfile pp = new PopProfile();
    if (pAdapter.readProfile(pp, fileName)) {
      return pp;
    }
    return null;
  }

  public boolean readProfile(PopMarshallFrame view) {
    // With no config file yet, sets rules profile id 100 and reports success, so a first run
    // starts from defaults.
    if (!new File(POP_MARSHALL_PROFILE_FILENAME).exists()) {
      view.setRulesProfileId(100);
      return true;
    }

    if (!readConfigFile(POP_MARSHALL_PROFILE_FILENAME)) {
      return false;
    }

    // First deal with all the simple values....
    try {
      // A rules profile id that is not an integer aborts the whole read, unlike the checking
      // interval below, which falls back to 20.
      view.setRulesProfileId(Integer.parseInt(getEmbeddedNodeValue("rulesProfileId")));
    } catch (NumberFormatException nfe) {
      LoggingFW.log(40000, this, "Profile id is not an integer");
      return false;
    }

    try {
      view.setCheckingInterval(Integer.parseInt(getEmbeddedNodeValue("checkingInterval")));
    } catch (NumberFormatException nfe) {
      LoggingFW.log(30000, this,
          "Checking interval is not an integer. Will set to 20");
      view.setCheckingInterval(20);
    }

    view.setProxyHost(getEmbeddedNodeValue("proxyHost"));

    view.setProxyUser(getEmbeddedNodeValue("proxyUser"));
    view.setProxyPwd(getEmbeddedNodeValue("proxyPwd"));

    // Only the text "true", in any letter case, turns a flag on; a missing value or any other text
    // turns it off.
    String buf = getEmbeddedNodeValue("autoUpdate");
    view.setAutoUpdate(buf != null && buf.equalsIgnoreCase("true"));

    buf = getEmbeddedNodeValue("webProxyEnabled");
    view.setWebProxyEnabled(buf != null && buf.equalsIgnoreCase("true"));
    try {
      // A port that can't be parsed clears both the port and the host, so the settings end up with
      // no proxy rather than a host without a port.
      view.setProxyPort(Integer.parseInt(getEmbeddedNodeValue("proxyPort")));
    } catch (NumberFormatException ex) {
      LoggingFW
          .log(
              40000,
              this,
              "Invalid value specified for Proxy Port. Will assume no proxy server is being used");
      view.setProxyPort(0);
      view.setProxyHost("");
    }

    view.setEmailViewer(getEmbeddedNodeValue("emailViewerPath"));

    // Now deal with the pop profiles
    Node node = this.goDeepAndGetElementNode("popProfiles", 3);
    Node childNode;
    NodeList profileNodes = node.getChildNodes();
    for (int i = 0; i < profileNodes.getLength(); i++) {
      childNode = profileNodes.item(i);
      // Skips children that are not elements, such as whitespace text between the profile entries.
      if (childNode.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      childNode = profileNodes.item(i);
      if (childNode.getNodeType() == Node.ELEMENT_NODE) {
        // Each popProfile element holds a bare name that PopProfileAdapter turns into
        // config/PMP_<name>.xml; profiles that fail to load are left out without an error.
        PopProfile pp = addProfile(getEmbeddedNodeValue(childNode));
        if (pp != null) {
          view.getPopProfiles().add(pp);
        }
      }
    }
    return true;

  }

  public boolean saveProfile(PopMarshallFrame view) {
    LoggingFW.log(10000, this,
        "About to save the PopMarshall configuration to "
            + POP_MARSHALL_PROFILE_FILENAME);
    // Replaces the inherited document with a fresh one, so the file is rebuilt entirely from the
    // frame's current values.
    document = createNewDocument();
    Node rootNode, aNode;
    rootNode = document.createElement("PopMarshallProfile");
    document.appendChild(rootNode);
    // Each setting becomes a child of PopMarshallProfile, preceded by padding, and uses the same
    // tag name that readProfile looks up.
    aNode = document.createElement("rulesProfileId");
    aNode.appendChild(document.createTextNode("" + view.getRulesProfileId()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("checkingInterval");
    aNode.appendChild(document.createTextNode("" + view.getCheckingInterval()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("emailViewerPath");
    aNode.appendChild(document.createTextNode(view.getEmailViewer()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("proxyHost");
    aNode.appendChild(document.createTextNode(view.getProxyHost()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("proxyPort");
    aNode.appendChild(document.createTextNode("" + view.getProxyPort()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("proxyUser");
    aNode.appendChild(document.createTextNode(view.getProxyUser()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("proxyPwd");
    aNode.appendChild(document.createTextNode("" + view.getProxyPwd()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("autoUpdate");
    aNode.appendChild(document.createTextNode("" + view.isAutoUpdate()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("webProxyEnabled");
    aNode.appendChild(document.createTextNode("" + view.isWebProxyEnabled()));
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    aNode = document.createElement("popProfiles");
    Node aProfileNode;
    List popProfiles = view.getPopProfiles();
    for (int i = 0; i < popProfiles.size(); i++) {
      aProfileNode = document.createElement("popProfile");

      // Need to create a PopProfileAdapter
      PopProfile pp = (PopProfile) popProfiles.get(i);
      PopProfileAdapter ppa = new PopProfileAdapter();
      // The file name is generated from the profile name, and the profile file is written before
      // its name goes into the main config.
      String fileName = TGlob.generateFileName(pp.getProfileName());
      ppa.saveProfile(pp, fileName);
      aProfileNode.appendChild(document.createTextNode(fileName));
      aNode.appendChild(extraPadding(2));
      aNode.appendChild(aProfileNode);
      // The last profile is followed by padding at depth 1, the level of popProfiles itself,
      // instead of the depth 2 used between profiles.
      aNode.appendChild(extraPadding((i == popProfiles.size() - 1) ? 1 : 2));
    }
    rootNode.appendChild(extraPadding(1));
    rootNode.appendChild(aNode);

    rootNode.appendChild(extraPadding(0));
    // Returns whatever saveDocument reports; profile files written above stay on disk even if this
    // save fails.
    return saveDocument(POP_MARSHALL_PROFILE_FILENAME);
  }

}
