package com.sun.javacard.offcardverifier;

/** 
    An ExnHandler is a linked list of exception handler entries.
   
    <code>target</code> pc of the exception handler.
    <code>catchType</code> class of the exceptions caught by the handler.
    <code>next</code> remaining exception handlers (linked list) or null
*/
public class ExnHandler {
    public int target;
    public TypeClass catchType;
    public ExnHandler next;
    
    /**
     * Prepends a handler to the list given as next; catchType always wraps classref in a new
     * TypeClass.
     */
    public ExnHandler (int target, int classref, ExnHandler next) {
        this.target = target;
        this.catchType = new TypeClass(classref);
        this.next = next;
    }
}
