package de.qualenor.rd;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for internal model parameters for which an interactive
 * method to be edited in an user interface is desired.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
@Documented
public @interface Option {

  /** Initial value for the parameter, mandatory. */
  double initial();

  /** Allowed range for the parameter, optional (default `[0, 1]`). */
  double[] range() default {0, 1};

  /** Helpful description for the parameter, optional (default empty). */
  String desc()    default "";

}
