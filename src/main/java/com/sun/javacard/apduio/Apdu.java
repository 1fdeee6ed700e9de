package com.sun.javacard.apduio;

/**
 * A command APDU and, after the exchange, its response. Lc and Le are the command's lengths (Le 0
 * means no Le); the exchange sets Le to the number of bytes received in dataOut.
 */
public class Apdu
{
    // CLA INS P1 P2, then Lc (one byte, or two in extended mode)
    public byte[] command = new byte[6];
    public byte[] dataIn = new byte[0];
    public byte[] dataOut = new byte[0];
    public int Lc;
    public int Le;
    public byte[] sw1sw2 = new byte[2];
    public boolean isExtended;
    // Selects the descriptive, multi-line form of toString()
    public boolean formatOP;

    public byte[] getCommand()
    {
        return this.command;
    }

    public void setDataIn(byte[] data, int len)
    {
        this.dataIn = data;
        this.Lc = len;
    }

    public void setLe(int le)
    {
        this.Le = le;
    }

    /**
     * The logical channel coded in CLA: 0-3 in bits 1-2, 4-19 as 0x40 plus channel - 4.
     */
    public byte getChannelInfo()
    {
        int cla = this.command[0];
        return (byte)((cla & 0x40) == 0 ? cla & 0x03 : 4 + (cla & 0x0F));
    }

    public byte makeISOInterIndustryCLA(byte channel)
    {
        return (byte)(channel < 4 ? channel : 0x40 | (channel - 4));
    }

    /**
     * 1 no data and no Le, 2 Le only, 3 data only, 4 data and Le; 5, 6 and 7 are 2, 3 and 4 in
     * extended mode.
     */
    public int getCase()
    {
        if (this.Lc == 0) {
            return this.Le == 0 ? 1 : (this.isExtended ? 5 : 2);
        }
        if (this.isExtended) {
            return this.Le == 0 ? 6 : 7;
        }
        return this.Le == 0 ? 3 : 4;
    }

    @Override
    public String toString()
    {
        int lengthDigits = this.isExtended ? 4 : 2;
        String sep = this.formatOP ? "\n" : ", ";
        StringBuffer sb = new StringBuffer();
        sb.append("CLA: ").append(hex(this.command[0], 2)).append(sep);
        sb.append("INS: ").append(hex(this.command[1], 2)).append(sep);
        sb.append("P1: ").append(hex(this.command[2], 2)).append(sep);
        sb.append("P2: ").append(hex(this.command[3], 2)).append(sep);
        sb.append("Lc: ").append(hex(this.Lc, lengthDigits));
        appendBytes(sb, this.dataIn, this.Lc);
        sb.append(sep).append("Le: ").append(hex(this.Le, this.Le > 0xFF ? 4 : lengthDigits));
        appendBytes(sb, this.dataOut, this.Le);
        sb.append(sep).append("SW1: ").append(hex(this.sw1sw2[0], 2));
        sb.append(sep).append("SW2: ").append(hex(this.sw1sw2[1], 2));
        return sb.toString();
    }

    private void appendBytes(StringBuffer sb, byte[] data, int len)
    {
        if (len > data.length) {
            len = data.length;
        }
        if (this.formatOP && len > 0) {
            sb.append("\nData:");
        }
        for (int i = 0; i < len; i++) {
            sb.append(this.formatOP ? " " : ", ").append(hex(data[i], 2));
        }
    }

    private static String hex(int value, int digits)
    {
        String s = Integer.toHexString(value & (digits == 2 ? 0xFF : 0xFFFF));
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }
}
