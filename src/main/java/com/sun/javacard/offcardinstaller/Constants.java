/*
 * Holds shared string constants for the off-card installer: sub-command names, short and long
 * option names, request parameter names, property keys, the bundle MIME type and a separator.
 * Because they are interface fields, all of them are implicitly public, static and final.
 */
package com.sun.javacard.offcardinstaller;

public interface Constants {

    final static String JC_STATUS = "JC-Status";

    /**
     * Sub-command names; these match the names that HelpCommand lists.
     */
    final static String LONG_LOAD = "load";
    final static String LONG_CREATE = "create";
    final static String LONG_DELETE = "delete";
    final static String LONG_UNLOAD = "unload";
    final static String LONG_LIST = "list";
    final static String LONG_HELP = "help";
    final static String LONG_COPYRIGHT = "copyright";

    /**
     * Short and long option pairs; the values match the CommandOption names the sub-commands
     * register, such as c/cardmanager in InstallerSubCommand.
     */
    final static String SHORT_CARDMANAGER = "c";
    final static String LONG_CARDMANAGER = "cardmanager";
    final static String SHORT_SIGNATURE = "s";
    final static String LONG_SIGNATURE = "signature";
    final static String SHORT_NAME = "n";
    final static String LONG_NAME = "name";
    final static String SHORT_NO_VALIDATION = "v";
    final static String LONG_NO_VALIDATION = "novalidation";
    final static String SHORT_APPLET = "a";
    final static String LONG_APPLET = "applet";
    final static String SHORT_INSTANCE = "i";
    final static String LONG_INSTANCE = "instance";
    final static String SHORT_FORCE = "f";
    final static String LONG_FORCE = "force";
    /**
     * SHORT_DETAILED and SHORT_DATA are both "d". They never meet in one command, because list
     * defines d as detailed and create defines d as data.
     */
    final static String SHORT_DETAILED = "d";
    final static String LONG_DETAILED = "detailed";
    final static String SHORT_USER = "u";
    final static String LONG_USER = "user";
    final static String SHORT_PASSWORD = "p";
    final static String LONG_PASSWORD = "password";
    final static String SHORT_TYPE = "t";
    final static String LONG_TYPE = "type";
    final static String SHORT_DATA = "d";
    final static String LONG_DATA = "data";
    final static String SHORT_CONFIG = "g";
    final static String LONG_CONFIG = "config";

    /**
     * Parameter names; the ones for signing and SSL values use the same strings as the PROPERTY_
     * keys below.
     */
    final static String PARAM_BUNDLE_ID = "bundleID";
    final static String PARAM_APPLET_ID = "appletID";
    final static String PARAM_INSTANCE_ID = "instanceID";
    final static String PARAM_FORCE = "force";
    final static String PARAM_BUNDLE_FILE = "bundleFile";
    final static String PARAM_SIGNATURE = "signature";
    final static String PARAM_CERTIFICATE = "certificate";
    final static String PARAM_SELF_ID_SERVER = "selfIdServer";
    final static String PARAM_SSL_PRIV_KEY_MODULUS = "sslPrivKeyMod";
    final static String PARAM_SSL_PRIV_KEY_EXPONENT = "sslPrivKeyExp";
    final static String PARAM_TRUSTED_CA = "trustedCA";
    final static String PARAM_ACCEPTED_ISSUER = "acceptedIssuer";
    final static String PARAM_DETAILED = "detailed";
    final static String PARAM_TYPE = "type";
    final static String PARAM_INIT_PARAMETERS = "initParameters";
    final static String PARAM_RUNTIME_PARAMETERS = "runtimeParameters";

    /**
     * The standard MIME type for JAR archives.
     */
    final static String BUNDLE_MIME = "application/java-archive";

    /**
     * These keys are the same strings that LoadCommand reads from the -s properties file.
     */
    final static String PROPERTY_SIGNATURE = "signature";
    final static String PROPERTY_CERTIFICATE = "certificate";
    final static String PROPERTY_SELF_ID_SERVER = "selfIdServer";
    final static String PROPERTY_SSL_PRIV_KEY_MODULUS = "sslPrivKeyMod";
    final static String PROPERTY_SSL_PRIV_KEY_EXPONENT = "sslPrivKeyExp";
    final static String PROPERTY_TRUSTED_CA = "trustedCA";
    final static String PROPERTY_ACCEPTED_ISSUER = "acceptedIssuer";

    final static String SEPARATOR = ".";
}
