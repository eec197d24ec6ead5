// Stand-in for React Native's ReactMethod: marks the module methods that JS may call.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {

    /** True when JS waits for the method to return (it runs on the caller's thread). */
    boolean isBlockingSynchronousMethod() default false;
}
