/*
 * Runs a main class in a new JVM and collects its exit status, standard output and error output as
 * text. The child gets the test classpath (Surefire's when set), jc.home as an absolute path, and
 * the given working folder; run uses the current folder.
 */
package com.sun.javacard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a tool's main class in a child JVM with the test classpath and jc.home at the checkout, for
 * tools whose main calls System.exit.
 */
public class ChildJvm {

    public int status;
    public String out;
    public String err;

    public static ChildJvm run(String mainClass, String... args) throws Exception {
        return runIn(new File("."), mainClass, args);
    }

    public static ChildJvm runIn(File dir, String mainClass, String... args) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                "-Djc.home=" + new File(System.getProperty("jc.home", ".")).getAbsolutePath(), mainClass));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).start();
        // The child gets no input: closing its standard input makes any read in it see end of
        // stream.
        p.getOutputStream().close();
        ChildJvm r = new ChildJvm();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Both streams are drained at once on separate threads, so a child that fills one pipe
        // cannot stall while the other is being read.
        Thread errReader = pump(p.getErrorStream(), errBytes);
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        pump(p.getInputStream(), outBytes).join();
        errReader.join();
        // waitFor follows both joins, so out and err already hold everything the child wrote.
        r.status = p.waitFor();
        r.out = outBytes.toString();
        r.err = errBytes.toString();
        return r;
    }

    private static Thread pump(final InputStream in, final ByteArrayOutputStream out) {
        Thread t = new Thread() {
            public void run() {
                try {
                    in.transferTo(out);
                } catch (Exception e) {
                    // the child ended
                }
            }
        };
        t.start();
        return t;
    }
}
