/*
 * Carries the outcome of a service-update request: a status code, an optional message, a date, a
 * latest-version flag and the services found. The constructor sets status and message, and other
 * code fills in the rest with the setters and addService.
 */
package com.jallavan.gemini.client;

import com.jallavan.gemini.Logger;

import java.util.ArrayList;

class SSUpdateResult {
    /**
     * The status codes are not contiguous; only OK and OK_SERVER_MESSAGE count as success in
     * statusOK.
     */
    protected static final int OK = 1;
    protected static final int OK_SERVER_MESSAGE = 2;
    protected static final int UNKNOWN_ERROR = 5;
    protected static final int DATABASE_DOWN = 6;
    protected static final int NO_CONNECT = 10;
    protected static final int BAD_URL = 11;
    protected static final int SERVER_MESSAGE = 12;
    protected static final int GARBLED_REPLY = 13;
    
    private int updateStatus;
    
    private long date;
    private boolean latestVersion;
    private String updateMessage;

    private ArrayList newServices;
    
    /**
     * Null services are skipped and logged only in debug builds.
     */
    public void addService(AvailableService service) {
        if (service != null) {
            if (com.jallavan.Runtime.DEBUG) Logger.log(0, new StringBuffer("adding service (").append(service.getName()).append(')').toString());
            newServices.add(service);
        }
        else if (com.jallavan.Runtime.DEBUG) Logger.log(0, "service to be added was null");
    }
    
    public String getMessage() {return updateMessage; }
    public void setMessage(String mess) {updateMessage = mess;}
    public int getStatus() {return updateStatus; }
    public void setStatus(int st) {updateStatus = st; }
    public long getDate() {return date; }
    public void setDate(long d){date = d;}
    public boolean isLatestVersion() {return latestVersion; }
    public void setLatestVersion(boolean b) {latestVersion = b; }

    /**
     * True only for OK or OK_SERVER_MESSAGE; every other code, including unknown ones, counts as
     * failure.
     */
    public boolean statusOK() {
        boolean ok = false;
        if (updateStatus == OK || updateStatus == OK_SERVER_MESSAGE)
            ok = true;
        return ok;
    }

    public AvailableService[] getServices() {
        // Returns a new array, so the caller cannot add to the list through it.
        return (AvailableService[])newServices.toArray(new AvailableService[0]);
    }

    public int numServices() {return newServices.size();}

    public String toString() {
        return new StringBuffer("SSUpdateResult [status:").append(updateStatus).append("; message:").append(updateMessage).append("; services:").append(newServices.size()).append(']').toString();
    }

    /**
     * Defaults before any setter runs: date 0 and latestVersion true.
     */
    private final void init() {
        date = 0;
        latestVersion = true;
    }

    public SSUpdateResult(int status,
                          String message) {
        init();
        
        updateStatus = status;
        updateMessage = message;
        newServices = new ArrayList();
    }
}
