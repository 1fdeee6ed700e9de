package com.sun.javacard.basicstructure;

/**
 * A method as both the converted package and the export files describe it.
 */
public interface MethodDefinition {

    String getMethodName();

    String getMethodDescriptor();

    /**
     * Name followed by descriptor, e.g. process(Ljavacard/framework/APDU;)V.
     */
    String getMethodSignature();
}
