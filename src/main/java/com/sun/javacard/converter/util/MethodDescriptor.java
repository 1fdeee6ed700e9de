/*
 * Splits method descriptors and signatures by locating their parentheses; none of the methods
 * keeps any state between calls.
 */
package com.sun.javacard.converter.util;

import java.util.Vector;

/**
 * Splits method descriptors, e.g. (S[BLa/B;)V, and signatures, i.e. name + descriptor such as
 * process(Ljavacard/framework/APDU;)V.
 */
public class MethodDescriptor {

  public static String[] getParamDescriptors(String desc) {
    Vector<String> v = new Vector<String>();
    int i = desc.indexOf('(') + 1;
    while (desc.charAt(i) != ')') {
      int j = i;
      while (desc.charAt(j) == '[') j++;
      // Leaves j on the last character of one parameter: an object type ends at its semicolon, so
      // (S[BLa/B;)V yields S, [B and La/B;.
      if (desc.charAt(j) == 'L') j = desc.indexOf(';', j);
      v.addElement(desc.substring(i, j + 1));
      i = j + 1;
    }
    String[] r = new String[v.size()];
    v.copyInto(r);
    return r;
  }

  public static String getReturnDescriptor(String desc) {
    return desc.substring(desc.indexOf(')') + 1);
  }

  public static String getMethodNameFromSignature(String sig) {
    return sig.substring(0, sig.indexOf('('));
  }

  /**
   * Keeps the opening parenthesis, so the result is a whole descriptor such as
   * (Ljavacard/framework/APDU;)V.
   */
  public static String getMethodDescriptorFromSignature(String sig) {
    return sig.substring(sig.indexOf('('));
  }
}
