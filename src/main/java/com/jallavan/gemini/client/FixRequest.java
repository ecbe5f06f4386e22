/*
 * Holds a file name and a reason and renders them as a small fixRequest XML element, escaping both
 * values.
 */
package com.jallavan.gemini.client;

class FixRequest {
    private String name;
    private String reason;
    
    /**
     * Tags are written without attributes or whitespace, so the output is a single line.
     */
    public String toXML() {
        return new StringBuffer()
            .append("<fixRequest>")
            .append("<name>")
            .append(escapeXml(name))
            .append("</name>")
            .append("<reason>")
            .append(escapeXml(reason))
            .append("</reason>")
        .append("</fixRequest>").toString();
    }

    // escapes XML markup characters; null is written as "null"
    private static String escapeXml(String text) {
        if (text == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer(text.length());
        // For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;; every other character,
        // including non-ASCII ones, is copied as is.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public FixRequest(String fileName, String reason) {
        this.name = fileName;
        this.reason = reason;
    }
}
