package com.sun.javacard.jcasm;

/**
 * A field. value: the initial value of a static primitive, or the contents of a static array
 * (int[]), or null. offset (static image) is set by the linker.
 */
public class JCField {

    public int flags;
    public String name;
    public String desc;
    public int token;
    public Object value;
    public int offset;

    public JCField(int flags, String name, String desc, int token, Object value) {
        this.flags = flags;
        this.name = name;
        this.desc = desc;
        this.token = token;
        this.value = value;
    }
}
