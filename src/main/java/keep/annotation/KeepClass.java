package keep.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Keeps a class whole under its name when the code is shrunk. */
@Retention(RetentionPolicy.CLASS)
public @interface KeepClass {
}
