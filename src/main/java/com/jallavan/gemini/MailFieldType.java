/*
 * Fixed set of mail field kinds, each pairing the label shown beside a mail field with the key
 * used to store that field in preferences. The constructor is private, so the seven constants are
 * the only instances. Callers can therefore compare field types by identity.
 */
package com.jallavan.gemini;

/**
 * Typesafe enum defining different types of MailSenderFields.
 *
 */
public class MailFieldType {
    
    public static final MailFieldType TO = new MailFieldType("To: ", "email_To");
    public static final MailFieldType CC = new MailFieldType("Cc: ", "email_Cc");
    public static final MailFieldType BCC = new MailFieldType("Bcc: ", "email_Bcc");
    public static final MailFieldType FROM = new MailFieldType("From: ", "email_From");
    public static final MailFieldType SUBJECT = new MailFieldType("Subject: ", "email_Subject");
    public static final MailFieldType HOST = new MailFieldType("SMTP Host: ", "email_SMTP_Host");
    public static final MailFieldType HTML_FORMAT = new MailFieldType("Send HTML: ", "email_HTML_Formatting");
    
    private final String label;
    private final String preferencesLabel;
        
    public String getLabel() {
        return label;
    }
    
    public String getPreferencesLabel() {
        return preferencesLabel;
    }
    
    /**
     * Private so no code outside this class can add a field type.
     */
    private MailFieldType(String eLabel, String ePrefLabel) {
        label = eLabel;
        preferencesLabel = ePrefLabel;
    }

}
