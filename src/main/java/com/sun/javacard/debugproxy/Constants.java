package com.sun.javacard.debugproxy;

/**
 * This interface consists of constants that are used across
 * all JCPROXY related classes
 */
public interface Constants {
    // Main debug titles
    public static final String HELP = "help";
    /**
     * Sub-command names. HelpCommand accepts only these as help topics.
     */
    public static final String DEBUG = "debug";
    public static final String COPYRIGHT = "copyright";

    /**
     * DebugCommand uppercases each long name and looks it up in OptionNames, so the long names
     * must match those constants.
     */
    public static final String SHORT_LISTEN = "l";
    public static final String LONG_LISTEN = "listen";
    public static final String SHORT_REMOTE = "r";
    public static final String LONG_REMOTE = "remote";
    public static final String SHORT_VERBOSITY = "v";
    public static final String LONG_VERBOSITY = "verbosity";
    public static final String SHORT_CLASSPATH = "c";
    public static final String LONG_CLASSPATH = "classpath";
}
