package com.sun.javacard.normalizer;

/**
 * The long option names of the normalize subcommand, upper-cased.
 */
public enum OptionNames {
    IN,
    EXPORTPATH,
    EXPORTFILE,
    OUT,
    KEEPALL,
    VERBOSE
}
