package com.sun.javacard.debugcomponent;

/**
 * Marks that a CAP file gets a Debug component; its bytes come from Globals.outputDebugData.
 */
public class DebugComponent {
}
