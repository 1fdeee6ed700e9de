package com.sun.javacard.converter;

/**
 * The package to convert, from the last three command-line arguments.
 */
public class PackageProfile {
  public String package_name = null;
  public byte[] aid = null;
  public byte major_version = 0;
  public byte minor_version = 0;
}
