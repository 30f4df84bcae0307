/*
 * Runtime-retained annotation for types that requires a bucket name and offers two
 * false-by-default flags and three integer members defaulting to 3, 2 and 2.
 */
package riak;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RiakEntity {
    String bucketName();

    boolean allowSiblings() default false;

    boolean lastWriteWins() default false;

    //todo DEFAULT, depenedn on cluster size instead
    int N() default 3;

    int W() default 2;

    int R() default 2;

}
