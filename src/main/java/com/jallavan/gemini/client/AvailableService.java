package com.jallavan.gemini.client;

/**
 * A search service that the update server offers: a new one, or a fix of an installed one.
 */
class AvailableService {
    private final String name;
    private final String version;
    private final boolean isFix;
    private final int status;
    private final String message;
    private final String url;
    private final String category;

    public String getName() {return name; }
    public String getURL() {return url; }
    /**
     * True for a fix of an installed service, false for a new one.
     */
    public boolean isFix() {return isFix; }

    /**
     * The text shown for this service in the updater's lists.
     */
    public String toString() {
        // Category in parentheses when set: name Foo with category News shows as Foo (News).
        return category == null ? name : new StringBuffer(name).append(" (").append(category).append(')').toString();
    }

    AvailableService(String name, String version, boolean isFix, int status,
                     String message, String url, String category) {
        this.name = name;
        this.version = version;
        this.isFix = isFix;
        this.status = status;
        this.message = message;
        this.url = url;
        this.category = category;
    }
}
