package com.fendanex.collect;

/**
 * A table style of one export target, passed to and from the native CollectAPI.
 */
public class Style {
}
