/*
 * Keeps an in-memory list of mail-routing profiles loaded from an XML file and picks a profile id
 * for a message, or for a login and password. The constructor calls readSelector, which fills the
 * holders list through readProfile. Each getProfile variant walks that list in order, skips
 * entries flagged deleted and returns the first match. Edits made through add, changePassword,
 * setProfile and removeProfile change the shared list in place. Of these, only setProfile writes
 * the file, through saveSelector, which rebuilds the inherited document from every holder and
 * saves it.
 */
package com.dorvivex.spammarshall.connector;

import com.dorvivex.spammarshall.rulesengine.EmailMsgHolder;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.config.ConfigurationAdapter;
import com.synametrics.commons.util.logging.LoggingFW;
import com.synametrics.commons.util.regex.MatchingEngine;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProfileSelector extends ConfigurationAdapter {

    private static final String CONFIG_FILE   =  "config/ProfileSelector.xml";
    /**
     * Operator codes are stored in the XML as plain integers and chosen per criterion in
     * matchOperator; any other value makes that criterion never match.
     */
    public static final int OPP_CONTAINS_WORDS = 1;
    public static final int OPP_CONTAINS       = 2;
    public static final int OPP_REGEX          = 3;

    /**
     * Entries keep their insertion position for their lifetime; removal only sets the deleted
     * flag, so the index-based accessors keep pointing at the same profile.
     */
    private ArrayList holders = new ArrayList();
    private static ProfileSelector instance = null;

    public ProfileSelector(){
        // A missing config file counts as success with an empty list; only an unreadable file is
        // logged here, and the object is still built.
        if (!readSelector()){
            LoggingFW.log(40000, this, "Error reading profile selector file. Check if the file is in expected format");
        }
    }

    /**
     * The new entry is only held in memory until saveSelector runs, and profileId is not checked
     * against existing entries, so a duplicate id is shadowed by the earlier one in every lookup.
     */
    public void add(String friendlyName, String ipAddress, String sender, int senderOpp, String recipient, int recipientOpp, String loginName, String password, int profileId){

        SelectorHolder aHolder = new SelectorHolder();
        aHolder.friendlyName = friendlyName;
        aHolder.ipAddress = ipAddress;
        // The IP criterion is always a substring test here, whatever operator a caller might want.
        aHolder.ipOperator = OPP_CONTAINS;
        aHolder.profileId = profileId;
        aHolder.recipient = recipient;
        aHolder.recipientOperator = recipientOpp;
        aHolder.sender = sender;
        aHolder.senderOperator = senderOpp;
        aHolder.loginName = loginName;
        aHolder.password = password;
        holders.add(aHolder);
    }

    public boolean changePassword(int profileId, String newPassword){

        // Deleted entries are not skipped, and only the first entry with this id is changed.
        for (int i=0; i < holders.size(); i++){

            SelectorHolder holder = (SelectorHolder)holders.get(i);

            if (holder.profileId == profileId){
                holder.password = newPassword;
                return true;
            }

        }

        return false;
    }

    public int[] getAllProfileId(){

        // Callers must handle null for an empty list rather than a zero-length array.
        if (holders == null || holders.size() == 0){
            return null;
        }

        // The array has one slot per stored entry, deleted ones included, so ids 3, 4 (deleted)
        // and 5 give [3, 0, 5], and positions line up with the index-based accessors.
        int[] result = new int[holders.size()];

        for (int i=0; i < holders.size(); i++){
            SelectorHolder holder = (SelectorHolder)holders.get(i);
            if (!holder.deleted){
                result[i] = holder.profileId;
            }
            else{
                result[i] = 0;
            }
        }

        return result;
    }

    /**
     * Lazily creates the shared instance, loading the file on first use; the lock keeps two
     * threads from each building one.
     */
    public static synchronized ProfileSelector getInstance(){

        if (instance == null){
          instance = new ProfileSelector();
        }
        return instance;
    }

    /**
     * This method is used in cases when we want to retrieve the user profile
     * for authentication purposes. So in this scenario we don't need sender,
     * recipient email address and sender ip adress.
     *
     * @param loginName
     * @param password
     * @return profile id, or -1 if no profile matches
     */
    public int getProfile(String loginName, String password){

        SelectorHolder oneHolder = null;
        for (int i=0; i < holders.size(); i++){
             oneHolder = (SelectorHolder)holders.get(i);
             if (oneHolder.deleted){
                 continue;
             }
             // A null password means a login-only lookup, e.g. loginName "ops" with password null
             // matches the first live entry whose loginName is "ops", whatever its password.
             if (password == null){
                 if (oneHolder.loginName.equals(loginName)){
                     return oneHolder.profileId;
                 }
             }
             else{
                 if (oneHolder.loginName.equals(loginName) && oneHolder.password.equals(password)){
                     return oneHolder.profileId;
                 }
             }
        }
        return -1;
    }

    /**
     * The first live entry with at least one matching non-empty criterion wins; criteria are ORed,
     * not all required, and 1 is returned when nothing matches.
     */
    public synchronized int getProfile(EmailMsgHolder emailMessage){

        int totalTrue = 0;
        StringBuffer allRecipients = new StringBuffer(255);
        for (int i=0; i < emailMessage.getRecipients().size(); i++){
            allRecipients.append((String)emailMessage.getRecipients().get(i)).append(" ");
        }

        SelectorHolder oneHolder = null;
        for (int i=0; i < holders.size(); i++){
             oneHolder = (SelectorHolder)holders.get(i);
             if (oneHolder.deleted){
                 continue;
             }

             // Blank criteria are skipped, so an entry whose three criteria are all empty can
             // never be chosen.
             if (oneHolder.ipAddress.length() > 0 && matchOperator(emailMessage.getSenderIP(), oneHolder.ipAddress, oneHolder.ipOperator)){
                totalTrue++;
              }
              if (oneHolder.sender.length() > 0 && matchOperator(emailMessage.getSenderEmail(), oneHolder.sender, oneHolder.senderOperator)){
                  totalTrue++;
              }

              if (oneHolder.recipient.length() > 0 && matchOperator(allRecipients.toString(), oneHolder.recipient, oneHolder.recipientOperator)){
                  totalTrue++;
              }

              // totalTrue only grows inside an iteration that then returns, so it is always zero
              // when the next entry is tested.
              if (totalTrue > 0){
                   return oneHolder.profileId;
              }
        }
        return 1;
    }

    /**
     * Gets profile based on e-mail address
     *@param oneEmail
     *@return profile id
     */
    public int getProfile(String oneEmail){

        // Empty input returns the default id 1 without scanning the list.
        if (oneEmail == null || oneEmail.length() == 0){
            return 1;
        }
        ArrayList recipients = new ArrayList(1);
        recipients.add(oneEmail);
        EmailMsgHolder oneHolder = new EmailMsgHolder();
        oneHolder.setSenderEmail(oneEmail);
        // The sender email that reaches the match is empty, so this lookup is driven by the
        // recipient criterion and by whatever sender IP the new holder carries.
        oneHolder.setSenderEmail("");
        oneHolder.setRecipients(recipients);
        return getProfile(oneHolder);
    }

    public String getProfileName(int profileId){
        for (int i=0; i < holders.size(); i++){
            SelectorHolder oneHolder = (SelectorHolder)holders.get(i);
            if (oneHolder.deleted){
                continue;
            }
            if (oneHolder.profileId == profileId){
                return oneHolder.friendlyName;
            }
        }
        // Unknown and deleted ids both fall back to this label.
        return "Default Profile";
    }

    /**
     * Index lookups include deleted entries; an out-of-range index yields a message string instead
     * of an exception.
     */
    public String getProfileNameByIndex(int index){

        SelectorHolder oneHolder = null;
        try{
            oneHolder = (SelectorHolder)holders.get(index);
        }
        catch(Exception ex){
            return "Error. Invalid profile index";
        }
        return oneHolder.friendlyName;
    }

    public String getRecipient(int index){

        SelectorHolder oneHolder = null;
        try{
            oneHolder = (SelectorHolder)holders.get(index);
        }
        catch(Exception ex){
            return "ERROR";
        }
        return oneHolder.recipient;
    }

    /**
     * Unlike the neighbouring accessors, an out-of-range index throws here.
     */
    public SelectorHolder getSelectorHolder(int index){
        return (SelectorHolder)holders.get(index);
    }

    public String getSender(int index) {

        SelectorHolder oneHolder = null;
        try{
            oneHolder = (SelectorHolder)holders.get(index);
        }
        catch(Exception ex){
            return "ERROR";
        }
        return oneHolder.sender;
    }

    public static void main(String args[]) {
       new ProfileSelector();
    }

    private void readProfile(Node aNode){

        SelectorHolder aHolder = new SelectorHolder();
        aHolder.friendlyName = getEmbeddedNodeValue(aNode, "friendlyName");
        aHolder.ipAddress = getEmbeddedNodeValue(aNode, "ipAddress");
        // Absent operator values default to OPP_CONTAINS and an absent id defaults to 2.
        aHolder.ipOperator = getEmbeddedNodeValueInt(aNode, "ipOperator", OPP_CONTAINS);
        aHolder.profileId = getEmbeddedNodeValueInt(aNode, "profileId", 2);
        aHolder.recipient = getEmbeddedNodeValue(aNode, "recipient");
        aHolder.recipientOperator = getEmbeddedNodeValueInt(aNode, "recipientOperator", OPP_CONTAINS);
        aHolder.sender = getEmbeddedNodeValue(aNode, "sender");
        aHolder.senderOperator = getEmbeddedNodeValueInt(aNode, "senderOperator", OPP_CONTAINS);
        aHolder.loginName = getEmbeddedNodeValue(aNode, "loginName");
        // The stored text is passed through TGlob.encryptString before it is kept in the holder.
        aHolder.password = TGlob.encryptString(getEmbeddedNodeValue(aNode, "password"));
        // Only the exact text "true" marks the entry deleted.
        aHolder.deleted = getEmbeddedNodeValue(aNode, "deleted").equals("true");

        holders.add(aHolder);
    }

    public boolean readSelector(){

        File configFile = new File(CONFIG_FILE);
        if (!configFile.exists()){
            return true;
        }
        else if (!readConfigFile(CONFIG_FILE)){
            return false;
        }
        else{

            // Each element child of the profiles node becomes one holder, in document order; text
            // and comment nodes are skipped.
            Node aNode = goDeepAndGetElementNode("profiles", 5);
            if (aNode != null){
                NodeList profiles = aNode.getChildNodes();
                for (int i=0; i < profiles.getLength(); i++){
                    aNode = profiles.item(i);
                    if (aNode.getNodeType() == Node.ELEMENT_NODE){
                        readProfile(aNode);
                    }
                }
            }
            return true;
        }
    }

    /**
     * The entry stays in the list and in the file on the next save, just flagged deleted; nothing
     * is written here.
     */
    public boolean removeProfile(int index){

        try{
            SelectorHolder holder = (SelectorHolder)holders.get(index);
            holder.deleted = true;
            return true;
        }
        catch(Exception ex){
            LoggingFW.log(40000, this, "Unable to remove profile. Message: " + ex);
        }
        return false;
    }

    private void writeProfile(SelectorHolder aHolder, Node parentNode){

        // Each field becomes a child element whose name matches what readProfile looks up,
        // preceded by a padding node from extraPadding at level 3.
        Node aNode = document.createElement("friendlyName");
        aNode.appendChild(document.createTextNode(aHolder.friendlyName));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        aNode = document.createElement("ipAddress");
        aNode.appendChild(document.createTextNode(aHolder.ipAddress));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        aNode = document.createElement("ipOperator");
        aNode.appendChild(document.createTextNode(aHolder.ipOperator + ""));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        aNode = document.createElement("profileId");
        aNode.appendChild(document.createTextNode(aHolder.profileId + ""));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        aNode = document.createElement("recipient");
        aNode.appendChild(document.createTextNode(aHolder.recipient));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        aNode = document.createElement("recipientOperator");
        aNode.appendChild(document.createTextNode(aHolder.recipientOperator + ""));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        aNode = document.createElement("sender");
        aNode.appendChild(document.createTextNode(aHolder.sender));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        aNode = document.createElement("senderOperator");
        aNode.appendChild(document.createTextNode(aHolder.senderOperator + ""));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        // Level-2 padding also comes before loginName, password and deleted, and closes the
        // profile element.
        parentNode.appendChild(extraPadding(2));
        aNode = document.createElement("loginName");
        aNode.appendChild(document.createTextNode(aHolder.loginName));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        parentNode.appendChild(extraPadding(2));
        aNode = document.createElement("password");
        // The password goes through TGlob.encryptString again on the way out, the same call
        // readProfile applies on the way in.
        aNode.appendChild(document.createTextNode(TGlob.encryptString(aHolder.password)));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);

        parentNode.appendChild(extraPadding(2));
        aNode = document.createElement("deleted");
        aNode.appendChild(document.createTextNode(aHolder.deleted + ""));
        parentNode.appendChild(extraPadding(3));
        parentNode.appendChild(aNode);
        parentNode.appendChild(extraPadding(2));
    }

    public void saveSelector(){

        // The inherited document is replaced, so after saving it holds exactly what was written:
        // ProfileSelectors containing profiles containing one profile per holder, deleted ones
        // included with their flag.
        document = createNewDocument();
        Node rootNode = document.createElement("ProfileSelectors");
        document.appendChild(rootNode);
        Node aNode;

        aNode = document.createElement("profiles");
        for (int i=0; i < holders.size(); i++){
            Node profileNode = document.createElement("profile");
            writeProfile((SelectorHolder)holders.get(i), profileNode);
            aNode.appendChild(extraPadding(2));
            aNode.appendChild(profileNode);
            // The last profile is followed by level-1 padding so the closing profiles tag lines up
            // with its parent.
            aNode.appendChild(extraPadding((i == holders.size() -1)? 1 : 2));
        }

        rootNode.appendChild(extraPadding(1));
        rootNode.appendChild(aNode);
        rootNode.appendChild(extraPadding(0));

        saveDocument(CONFIG_FILE);
    }

    private boolean matchOperator(String searchIn, String searchFor, int operator){

        if (operator == OPP_CONTAINS_WORDS){
            // searchFor is put into the pattern as-is between word boundaries, so regex characters
            // in it keep their meaning.
            return MatchingEngine.search(searchIn, "\\b" + searchFor + "\\b");
        }
        else if (operator == OPP_CONTAINS){
            // A case-sensitive plain substring test.
            return searchIn.indexOf(searchFor) >= 0;
        }
        else if (operator == OPP_REGEX){
            return MatchingEngine.search(searchIn, searchFor);
        }
        return false;
    }

    /**
     * Works by list position, not profile id; the id and deleted flag are kept, while the IP
     * operator is reset to OPP_CONTAINS.
     */
    public boolean setProfile(String friendlyName, String ipAddress, String sender, int senderOpp, String recipient, int recipientOpp, String loginName, String password, int profileIndex){

        SelectorHolder aHolder = null;
        try{
            aHolder = (SelectorHolder)holders.get(profileIndex);
            aHolder.friendlyName = friendlyName;
            aHolder.ipAddress = ipAddress;
            aHolder.ipOperator = OPP_CONTAINS;
            aHolder.recipient = recipient;
            aHolder.recipientOperator = recipientOpp;
            aHolder.sender = sender;
            aHolder.senderOperator = senderOpp;
            aHolder.loginName = loginName;
            aHolder.password = password;
            // Unlike add, this change is written to the file at once.
            saveSelector();
            return true;
        }
        catch(Exception ex){
            // An out-of-range index lands here, so false means nothing was changed.
            LoggingFW.log(40000, this, "Failed to set Domain profile in ISP edition. " + ex.getMessage());
            return false;
        }
    }

    /**
     * Fields are package-visible so the outer class can set them directly; outside code reads them
     * through the getters.
     */
    public class SelectorHolder {

        String friendlyName;
        String sender;
        String recipient;
        String ipAddress;
        int ipOperator;
        int profileId;
        int senderOperator;
        int recipientOperator;
        String loginName;
        String password;
        boolean deleted;

        SelectorHolder(){
            deleted = false;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public int getIpOperator() {
            return ipOperator;
        }

        public String getLoginName() {
            return loginName;
        }

        public String getPassword() {
            return password;
        }

        public int getProfileId() {
            return profileId;
        }

        public String getRecipient() {
            return recipient;
        }

        public int getRecipientOperator() {
            return recipientOperator;
        }

        public String getSender() {
            return sender;
        }

        public int getSenderOperator() {
            return senderOperator;
        }

        public String toString(){
            return friendlyName + ": Sender = " + sender + ", Recipient = " + recipient + ", IP = " + ipAddress;
        }
    }
}
