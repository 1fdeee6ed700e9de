package com.sun.javacard.packager;

/**
 * The long option names of the subcommands, upper-cased.
 */
public enum OptionNames {
	XTRA,
	TYPE,
	PACKAGEAID,
	EXPORTPATH,
	SIGN,
	KEYSTORE,
	ALIAS,
	STOREPASS,
	PASSKEY,
	FORCE,
	COMPRESS,
	OUT,
	NOWARN,
	KEEPPROXYSOURCE,
	USEPROXYCLASS,
	EXPORTFILE,
	VERBOSE
}
