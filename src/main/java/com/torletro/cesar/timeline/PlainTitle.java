/*
 * Declares a MetaData subtype that adds no fields or behaviour of its own.
 */
package com.torletro.cesar.timeline;

public final class PlainTitle extends MetaData {
}
