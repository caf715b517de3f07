/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.net.mail;

/**
 * One part of a message as JavaMailWrapper.getContents lists it: a body text (INLINE) or an
 * attachment (ATTACHMENT, with its file name and decoded bytes).
 */
public class MailBodyPart {
    public static final int INLINE = 1;
    static final int ATTACHMENT = 2;

    private int type;
    private String body;
    private String contentType;
    private String fileName;
    private byte[] rawBytes;
    private boolean base64Encoded;

    MailBodyPart(int type, String body, String contentType, String fileName, byte[] rawBytes, boolean base64Encoded) {
        this.type = type;
        this.body = body;
        this.contentType = contentType;
        this.fileName = fileName;
        this.rawBytes = rawBytes;
        this.base64Encoded = base64Encoded;
    }

    /** Text of the part; for an attachment that is not text, its file name. Never null. */
    public String getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    /** File name of an attachment; null for a body text. */
    public String getFileName() {
        return fileName;
    }

    /** The decoded bytes of the part. */
    public byte[] getRawBytes() {
        return rawBytes;
    }

    public int getType() {
        return type;
    }

    /** True when the part was sent with Content-Transfer-Encoding base64. */
    public boolean isBase64Encoded() {
        return base64Encoded;
    }
}
