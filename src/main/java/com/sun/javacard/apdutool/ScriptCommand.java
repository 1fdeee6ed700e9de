package com.sun.javacard.apdutool;

/**
 * One parsed script statement: its type (1 powerup, 2 powerdown, 3 delay, 4 APDU, 5 echo, 6 output
 * on, 7 output off, 8 extended on, 9 extended off, 10 contacted, 11 contactless, 12 select, 13 open
 * channel, 14 close channel, 15 send) and up to three data items.
 */
public class ScriptCommand {

    private int type;
    private Object data;
    private Object secondData;
    private Object thirdData;

    public ScriptCommand(int type) {
        this(type, null, null, null);
    }

    public ScriptCommand(int type, Object data) {
        this(type, data, null, null);
    }

    public ScriptCommand(int type, Object data, Object secondData) {
        this(type, data, secondData, null);
    }

    public ScriptCommand(int type, Object data, Object secondData, Object thirdData) {
        this.type = type;
        this.data = data;
        this.secondData = secondData;
        this.thirdData = thirdData;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public Object getSecondData() {
        return secondData;
    }

    public Object getThirdData() {
        return thirdData;
    }
}
