package com.sun.javacard.debugproxy;

/**
 * Trace of the proxy. Level 0 prints only errors, 1 also each packet, 2 also the answers the
 * proxy reads from class files.
 */
public class Log {

    private static int level = 0;

    public static void SET_LOG(int verbosity) {
        level = verbosity;
    }

    public static void LOG(int msgLevel, String msg) {
        if (msgLevel <= level) {
            System.out.println(msg);
        }
    }

    /**
     * Traces a JDWP packet at level 1: id, then command set and command, or the error code of a
     * reply.
     */
    public static void PACKET(String direction, byte[] packet) {
        if (level < 1) {
            return;
        }
        int id = JDBListener.id(packet);
        if ((packet[8] & 0x80) != 0) {
            LOG(1, direction + " reply id=" + id + " error=" + (((packet[9] & 0xff) << 8) | (packet[10] & 0xff)) + " length=" + packet.length);
        } else {
            LOG(1, direction + " command id=" + id + " " + packet[9] + "/" + packet[10] + " length=" + packet.length);
        }
    }
}
