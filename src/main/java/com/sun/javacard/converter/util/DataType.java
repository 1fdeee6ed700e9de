package com.sun.javacard.converter.util;

/**
 * Type codes of field and parameter descriptors. An array descriptor gives the code of its
 * element type, so callers test for '[' first.
 */
public class DataType {
  public static final int VOID = 0;
  public static final int BOOLEAN = 1;
  public static final int BYTE = 2;
  public static final int SHORT = 3;
  public static final int INT = 4;
  public static final int CHAR = 5;
  public static final int LONG = 6;
  public static final int FLOAT = 7;
  public static final int DOUBLE = 8;
  public static final int REFERENCE = 10;

  public static int getType(String desc) {
    int i = 0;
    while (desc.charAt(i) == '[') i++;
    switch (desc.charAt(i)) {
    case 'V': return VOID;
    case 'Z': return BOOLEAN;
    case 'B': return BYTE;
    case 'S': return SHORT;
    case 'I': return INT;
    case 'C': return CHAR;
    case 'J': return LONG;
    case 'F': return FLOAT;
    case 'D': return DOUBLE;
    default: return REFERENCE;
    }
  }
}
