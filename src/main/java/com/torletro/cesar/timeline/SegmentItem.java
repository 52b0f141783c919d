/*
 * Common type of segment entries, each able to describe itself as text.
 */
package com.torletro.cesar.timeline;

public interface SegmentItem {
    String describe();
}
