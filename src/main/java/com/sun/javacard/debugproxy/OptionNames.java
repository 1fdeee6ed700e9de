/*
 * Enum constants naming five options of the debug proxy command.
 */
package com.sun.javacard.debugproxy;

public enum OptionNames {
    LISTEN,
    REMOTE,
    VERBOSITY,
    CLASSPATH,
    VERBOSE
}
