/*
 * Launches stubs/LoginService.java on port 8089 in a child JVM with the running JVM's java
 * launcher and returns once that port accepts connections.
 */
package de.seltatro.login;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the login service stand-in (stubs/LoginService.java) once for all tests and ends it when the JVM exits.
 */
public class LoginServiceStub {

    private static Process process;

    public static synchronized void start() throws Exception {
        // Later calls return at once, and synchronized keeps two callers from starting two
        // processes.
        if (process != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/LoginService.java", "8089").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 60000;
        // Polls every 200 ms and fails after 60 seconds or as soon as the child process has
        // exited.
        while (true) {
            try (Socket socket = new Socket("localhost", 8089)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                    throw new IllegalStateException("login service stand-in did not start", e);
                }
                Thread.sleep(200);
            }
        }
    }
}
