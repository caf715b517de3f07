package com.dorvivex.spammarshall.util;

import com.synametrics.commons.util.config.ConfigurationAdapter;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.InputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class handles writing the contents of this Object to XML and visa versa.
 *
 */
public class VersionManagerAdapter extends ConfigurationAdapter {

	private static final String CONFIG_FILE = "config/SpamMarshallConfig.xml";

	/**
	 * Takes one SMEntity and adds it to the xml node as sub node
	 * @param rootNode
	 * @param key - ID of SMEntity
	 */
	private void addResourceNode(Node rootNode, String key, VersionManager verMgr) {
		Element aNode = document.createElement("resource");
		aNode.setAttribute("entityType", verMgr.getEntityType(key) + "");
		aNode.setAttribute("buildNumber", verMgr.getBuildNumber(key) + "");
		aNode.setAttribute("version", verMgr.getVersion(key));
		aNode.setAttribute("resourceName", verMgr.getResourceName(key));
		aNode.setAttribute("destination",verMgr.getDestination(key) );
		
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);
	}
	
	
	/**
	 * Writes the contents of this object in an XML document format suitable for storing in file system
	 */
	public String createVersionManagerString(VersionManager verMgr) {
		// Lets create a new document
		document = createNewDocument();
		
		// All the elements should be made in the context of the document
		// something like document.createElement()
		
		// Lets create the root node of the document so we can add
		Node rootNode = document.createElement("SpamMarshallVersionManager");
		
		// add it in the document
		document.appendChild(rootNode);
		
		addResourceNode(rootNode, verMgr.EN_CONTROLPANEL_JAR, verMgr);
		addResourceNode(rootNode, verMgr.EN_PROFILE_99_XML, verMgr);			
		addResourceNode(rootNode, verMgr.EN_SPAMMARSHALL_JAR, verMgr);
		addResourceNode(rootNode, verMgr.EN_POPMARSHALL_JAR, verMgr);
		addResourceNode(rootNode, verMgr.EN_SYNAMETRICSCOMMONS_JAR, verMgr);
		addResourceNode(rootNode, verMgr.EN_WEBFRONT_ZIP, verMgr);
		
		rootNode.appendChild(extraPadding(0));
		
		return printDocument();		
	}
	
	
	private void setEntityFromNode(Element resourceNode, VersionManager verMgr) {
		NamedNodeMap allAttributes = resourceNode.getAttributes();
		try {
			String resourceName = (((Attr)allAttributes.getNamedItem("resourceName")).getValue());
			String version = (((Attr)allAttributes.getNamedItem("version")).getValue());
			String destination = (((Attr)allAttributes.getNamedItem("destination")).getValue());
			int    build = Integer.parseInt( ((Attr)allAttributes.getNamedItem("buildNumber")).getValue() );
			int    entityType = Integer.parseInt( ((Attr)allAttributes.getNamedItem("entityType")).getValue() );
			verMgr.setEntity(entityType, build, version, resourceName, destination);
		} catch (NumberFormatException ex) {
			LoggingFW.log(30000, this, "Unable to parse the update XML correctly. " + ex.getMessage());
		}
	}

	
	/**
	 * Returns true if the file loaded fine, returns false otherwise.
	 */
	public boolean readVersionManagerString(InputStream input, VersionManager verMgr) {

		if (!readConfig(input)) {
			return false;
		}
			
		Element  resource;
		
		Node node = document.getDocumentElement();
		
		if (node == null) {
			LoggingFW.log(40000, this, "SpamMarshallVersionManager node not found in the XML string for Update");
			return false;
		}
		
		NodeList children = node.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) { // Element Node
				String eName = child.getNodeName();
				if (eName != null && eName.startsWith("resource")) {
					resource = (Element) child;
					setEntityFromNode(resource, verMgr);
				}
			}
		}
		
		verMgr.setLatestFeatureList(getEmbeddedNodeValue("LatestFeatureList"));
		return true;
	}
}
