/*
 * Maps a tool id to a display name by array index and gives one version string shared by every
 * tool, plus a fixed banner.
 */
package com.sun.javacard;

/**
 * Names and versions of the tools. Tool ids: 1 converter, 2 verifier, 6 APDU tool.
 */
public class ToolsVersion {

    private static final String VERSION = "1.0";

    private static final String[] TOOL_NAMES = {
        "",
        "Java Card Converter ",
        "Java Card Off-card Verifier ",
        "",
        "",
        "",
        "Java Card APDU Tool ",
    };

    public static String getToolName(int toolId) {
        // Ids outside 0-6 give an empty name rather than an exception; ids 0, 3, 4 and 5 are empty
        // too.
        if (toolId < 0 || toolId >= TOOL_NAMES.length) {
            return "";
        }
        return TOOL_NAMES[toolId];
    }

    public static String getVersion(int toolId) {
        // The id is ignored.
        return VERSION;
    }

    public static String getCopyrightBanner() {
        return "Java Card development tools.";
    }
}
