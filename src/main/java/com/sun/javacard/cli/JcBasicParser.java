package com.sun.javacard.cli;

import org.apache.commons.cli.BasicParser;

/**
 * The subcommands' parser: single-dash long options, repeated options kept in order.
 */
public class JcBasicParser extends BasicParser {
}
