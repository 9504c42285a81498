/*
 * Stand-in for the Mono for Android runtime (a host program, not rebuilt here). Registering a Java
 * peer's native methods with managed handlers needs that runtime; without it this does nothing.
 */
package mono.android;

public class Runtime {
    public static void register(String managedType, Class<?> javaType, String methods) {
    }
}
