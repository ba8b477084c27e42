package com.fendanex.collect;

/**
 * A table layout, passed to and from the native CollectAPI.
 */
public class Layout {
}
