package com.sun.javacard.normalizer;

/**
 * The "copyright" subcommand: the debug proxy's, printing help.copyrightnotice from this tool's
 * bundle.
 */
public class CopyrightCommand extends com.sun.javacard.debugproxy.CopyrightCommand {
}
