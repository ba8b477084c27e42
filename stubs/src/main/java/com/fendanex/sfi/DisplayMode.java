/*
 * Stand-in for the host program's API (com.fendanex.sfi): the display styles of
 * SFIToolkit.displayln. The stand-in prints every style as plain text.
 */
package com.fendanex.sfi;

public enum DisplayMode
{
    TEXT
}
