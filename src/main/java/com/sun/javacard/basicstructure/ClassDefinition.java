package com.sun.javacard.basicstructure;

/**
 * A class as both the converted package and the export files describe it.
 */
public interface ClassDefinition {

    /**
     * The superclass name in slash form, or null for java/lang/Object.
     */
    String getSuperClassName();
}
