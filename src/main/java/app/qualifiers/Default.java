package app.qualifiers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Qualifies the default Executor. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Default {
}
