package com.sun.javacard.converter;

/**
 * A fault of the converter itself, not of its input.
 */
public class ConverterInternalError extends Error {
  public ConverterInternalError(String s) {
    super(s);
  }
}
