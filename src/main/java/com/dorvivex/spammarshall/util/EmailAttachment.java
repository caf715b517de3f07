package com.dorvivex.spammarshall.util;

/**This is a "bean" where state of an attachment in an email is stored.
 * <p>
 * Title: EmailAttachment
 * <p>
 * Description: Represents the state of an attachment in an email
 */

public class EmailAttachment {
    byte[] bytes;
    String contentType;
    String fileName;

    /**
     * May be null if setBytes was never called.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Never returns null: an unset content type gives "", otherwise the value trimmed.
     */
    public String getContentType() {
        if (contentType == null) return "";
        return contentType.trim();
    }

    /**
     * Never returns null, which toString relies on.
     */
    public String getFileName() {
        if (fileName == null) return "";
        return fileName;
    }

    public static void main(String[] args) {
        new EmailAttachment();
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String toString() {
    	return getFileName();
    }
}
