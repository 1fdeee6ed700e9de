/*
 * A plain mutable holder for the debug proxy's settings. Each setter stores its value as given,
 * with no check on range or null.
 */
package com.sun.javacard.debugproxy;

/**
 * Settings of the 'debug' sub command. The defaults are the ones the help text states.
 */
public class Options {

    /**
     * JDBListener opens its ServerSocket on this port, bound to the loopback address only, and
     * waits there for one debugger connection.
     */
    private int localPort = 8000;
    private String remoteHost = "localhost";
    private int remotePort = 7777;
    private int verbosity = 0;
    /**
     * Null is allowed here: SearchPath treats a null path as an empty one, which finds no class.
     */
    private String classpath = null;

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public int getVerbosity() {
        return verbosity;
    }

    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    public String getClasspath() {
        return classpath;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }
}
