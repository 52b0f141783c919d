package shrinker.rules;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Tells the shrinker to keep a field under its name. */
@Retention(RetentionPolicy.CLASS)
public @interface KeepField {
}
