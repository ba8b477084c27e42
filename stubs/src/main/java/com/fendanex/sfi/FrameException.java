/*
 * Stand-in for the host program's API (com.fendanex.sfi): the exception that Frame.create
 * throws when a frame cannot be made.
 */
package com.fendanex.sfi;

public class FrameException extends Exception
{
    public FrameException(String message)
    {
        super(message);
    }
}
