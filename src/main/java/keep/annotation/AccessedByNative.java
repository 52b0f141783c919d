package keep.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code that native code reaches by name, so a shrinker keeps it as it is. */
@Retention(RetentionPolicy.CLASS)
public @interface AccessedByNative {
}
