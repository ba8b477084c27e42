/*
 * Stand-in for the host program's API (com.fendanex.sfi): a handle on one strL cell of the
 * dataset, read and written through Data.readBytes, Data.allocateStrL and Data.writeBytes.
 * A text cell's size counts a terminating NUL; a binary cell's size is its byte count.
 */
package com.fendanex.sfi;

import java.nio.charset.StandardCharsets;

public class StrLConnector
{
    final int var;
    final long obs;
    byte[] buffer;      // the bytes being written, from allocateStrL
    boolean binary;
    int position;       // read or write position

    public StrLConnector(int var, long obs)
    {
        this.var = var;
        this.obs = obs;
    }

    /** The cell's bytes as readBytes delivers them. */
    byte[] bytes()
    {
        Object s = cell();
        if (s == null || s instanceof byte[]) return s == null ? new byte[0] : (byte[]) s;
        byte[] text = ((String) s).getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[text.length + 1];
        System.arraycopy(text, 0, b, 0, text.length);
        return b;
    }

    /** The cell's content, a String or a byte[]; null when there is no such string cell. */
    private Object cell()
    {
        synchronized (Data.data) {
            Frame.Var v = Data.data.var(var);
            if (v == null || !v.isStr() || obs < 1 || obs > Data.data.nobs) return null;
            return v.str[(int) obs - 1];
        }
    }

    public long getSize()
    {
        return bytes().length;
    }

    public boolean isBinary()
    {
        return cell() instanceof byte[];
    }

    public void close()
    {
        buffer = null;
        position = 0;
    }
}
