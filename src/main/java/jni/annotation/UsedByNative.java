package jni.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a field or method that JNI code reads or calls by name. */
@Retention(RetentionPolicy.CLASS)
public @interface UsedByNative {
}
