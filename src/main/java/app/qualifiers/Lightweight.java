package app.qualifiers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Qualifies the lightweight Executor. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Lightweight {
}
