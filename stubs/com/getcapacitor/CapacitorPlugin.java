// Stand-in for Capacitor's plugin name annotation (Capacitor core is not served as a Java package).
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Only a name here; Capacitor's annotation also declares permissions and request codes.
     */
    String name();
}
