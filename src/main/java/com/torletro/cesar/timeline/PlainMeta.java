/*
 * Concrete metadata that adds nothing to the base key-value store.
 */
package com.torletro.cesar.timeline;

public final class PlainMeta extends MetaData {
}
