package com.jallavan;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts stubs/webserver.py (the stand-in web server) as a child process on a free 127.0.0.1
 * port, and stops it. The project root is Maven's basedir property, else found upwards from the
 * working directory.
 */
public final class WebStub {
    private static Process process;
    private static int port;

    public static File projectRoot() {
        String b = System.getProperty("basedir");
        File dir = b != null ? new File(b) : new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/webserver.py").isFile()) dir = dir.getParentFile();
        if (dir == null) throw new IllegalStateException("stubs/webserver.py not found");
        return dir;
    }

    /** Starts the server (once) and returns its port once it accepts connections. */
    public static synchronized int start() throws Exception {
        // Started once; later calls return the same port until stop.
        if (process != null) return port;
        // Port 0 lets the system choose a free port. The socket is closed so the child process can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File root = projectRoot();
        process = new ProcessBuilder("python3", new File(root, "stubs/webserver.py").getPath(), Integer.toString(port))
                .directory(root).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "webstub-" + port + ".log"))
                .start();
        // Each start adds another hook; stop copes with repeated calls because it checks for null.
        java.lang.Runtime.getRuntime().addShutdownHook(new Thread(WebStub::stop));
        // Wait up to 15 seconds, but give up at once if the child process has exited.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // A successful connection means the server is listening.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (java.io.IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("stand-in did not start");
                Thread.sleep(100);
            }
        }
    }

    /**
     * Starts the server and makes it this JVM's HTTP proxy, as -Dhttp.proxyHost/-Dhttp.proxyPort
     * on the command line do, so named hosts reach it.
     */
    public static int startAsProxy() throws Exception {
        int p = start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(p));
        return p;
    }

    public static int port() {
        return port;
    }

    public static synchronized void stop() {
        if (process != null) process.destroy();
        // Cleared so the next start launches a new process, possibly on another port.
        process = null;
    }

    private WebStub() {
    }
}
