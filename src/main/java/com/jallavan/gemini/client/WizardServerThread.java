/*
 * Runs a small local HTTP responder for the search service wizard. start refuses to run until the
 * page content has been set, and it binds the ServerSocket on the caller's thread before starting
 * this thread. run accepts one connection at a time, reads the request until the client closes or
 * 500 ms pass without data, and sends a fixed HTTP/1.0 HTML reply. A request containing "gemini?"
 * gets a confirmation page, closes the server socket and hands the raw request to the WizardUI
 * through queryRequestReceived. Any other request gets the page content and the loop continues.
 * I/O failures close the server socket and are reported through socketError.
 */
package com.jallavan.gemini.client;

import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The WizardServerThread.  This is a simple
 * server that is used to simulate the loading
 * of a web page from a server.
 */
public class WizardServerThread extends Thread {

    private ServerSocket sSocket;

    private final int port;

    private final WizardUI ui;

    private String frameset;

    private String topFrame;

    private String ssContent;

    /**
     * Binding happens here rather than in run, so a port that cannot be opened reaches the caller
     * as a WizardException before the thread exists.
     */
    public void start() throws WizardException {
        if (ssContent == null)
            throw new WizardException("An internal Gemini error occurred.");
        try {
            sSocket = new ServerSocket(port);
        } catch (IOException e) {
            if (com.jallavan.Runtime.DEBUG) {
                e.printStackTrace();
            }
            haltServer();
            throw new WizardException(
                    "An error occurred while attempting to initialize\n"
                            + "network services to allow Gemini to receive data from\n"
                            + "the search service's query page.");
        }
        super.start();
    }

    public void setFramesetContent(String s) {
        frameset = s;
    }

    public void setTopFrameContent(String s) {
        topFrame = s;
    }

    public void setSSContent(String s) {
        ssContent = s;
    }

    public void run() {
        while (true) {
            // read the request until the client closes or the read times out
            StringBuffer requestBuff = new StringBuffer();
            char contentIn[];
            int num;
            BufferedReader in = null;
            BufferedWriter writer = null;
            Socket clientSocket = null;
            try {
                clientSocket = sSocket.accept();
                // Browsers often keep the connection open, so the read loop would block. The 500
                // ms timeout raises a SocketTimeoutException, an InterruptedIOException that is
                // caught and ignored, and the reply is built from whatever was read.
                clientSocket.setSoTimeout(500);
                in = new BufferedReader(new InputStreamReader(clientSocket
                        .getInputStream()));
                writer = new BufferedWriter(new OutputStreamWriter(clientSocket
                        .getOutputStream()));
                contentIn = new char[512];
                // read returns -1 once the client closes its side, which also ends the loop.
                while ((num = in.read(contentIn, 0, 512)) >= 0) {
                    requestBuff.append(contentIn, 0, num);
                    contentIn = new char[512];
                }
            } catch (InterruptedIOException e) {
            } catch (IOException e) {
                if (com.jallavan.Runtime.DEBUG) {
                    e.printStackTrace();
                }
                // Accept or read failures end the thread. Closing the server socket from another
                // thread makes accept fail and also lands here.
                haltServer();
                ui.socketError("An error occurred while attempting to initialize\n"
                                + "network services to allow Gemini to receive data from\n"
                                + "the search service's query page.");
                return;
            }
            String req = requestBuff.toString();
            if (com.jallavan.Runtime.DEBUG) {
                Logger.log(0, req);
            }
            try {
                boolean receivedQueryReq = false;
                // build the return request to the browser
                String s = "HTTP/1.0 200 OK\r\n"
                        + "Connection: close\r\n"
                        + "Content-Type: text/html; charset=ISO-8859-1\r\n\r\n";
                // Matches "gemini?" anywhere in the raw request text, headers included.
                if (req.indexOf("gemini?") > -1) {
                    // we found a query request.
                    s = s
                            + "<HTML><head><meta http-equiv=\"refresh\" content=\"8;url=http://www.vendor.example\"></head><body>"
                            + "<font size=\"4\">"
                            + "Gemini has received your query submission.<BR><BR>"
                            + "To continue with the Search Service Wizard, please return to<BR>"
                            + "Gemini and finish filling out the neccessary information."
                            + "</font></body></"
                            + "html>";
                    receivedQueryReq = true;
                } else if (req.indexOf(FileIO.SSWIZARD_FRAMESET.getName()) > -1)
                    s = s + ssContent;
                else if (req.indexOf(FileIO.SSWIZARD_TOP_FRAME.getName()) > -1)
                    s = s + ssContent;
                else
                    s = s + ssContent;
                // Throwing sends a connection whose writer was never created to the error path
                // below.
                if (writer == null) {
                    throw new IOException();
                }
                writer.write(s, 0, s.length());
                writer.flush();
                writer.close();
                if (in != null)
                    in.close();
                if (clientSocket != null)
                    clientSocket.close();
                // Non-query requests, such as the frames of the wizard page, leave the server
                // running for the next connection.
                if (!receivedQueryReq)
                    continue;
                if (com.jallavan.Runtime.DEBUG) {
                    Logger.log(0, "received request *********");
                }
                // The port is released before the UI is told about the query.
                haltServer();
                ui.queryRequestReceived(req);
                break;
            } catch (IOException e) {
                if (com.jallavan.Runtime.DEBUG) {
                    e.printStackTrace();
                }
                haltServer();
                ui.socketError("An error occurred while attempting to communicate\n" +
                        "with the search service's query page.");
                break;
            }            
        }
    }

    /**
     * Setting the field to null makes a second call do nothing. If close throws, the field is
     * kept.
     */
    public void haltServer() {
        if (sSocket != null) {
            try {
                sSocket.close();
                sSocket = null;
            } catch (IOException e) {
                if (com.jallavan.Runtime.DEBUG)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Constructs a WizardServerThread
     * @param ui the UI to communicate with
     * @param port the port
     */
    public WizardServerThread(WizardUI ui, int port) {
        this.port = port;
        this.ui = ui;
    }

}
