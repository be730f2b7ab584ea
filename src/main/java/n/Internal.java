package n;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an API meant for the SDK's own use.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
