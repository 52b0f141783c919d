/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.torletro.media;

public abstract class MediaInfoBase {
}
