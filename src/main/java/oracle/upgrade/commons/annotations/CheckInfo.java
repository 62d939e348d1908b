/*
 * Marks a check class with a contact, whether it is fixable and a last-modified text, kept at run
 * time so reflection can read it.
 */
package oracle.upgrade.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Who looks after a check, whether it has a fixup and when it last changed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckInfo {
    String contact();

    boolean fixable();

    String lastModified();
}
