/*
 * Stand-in for the Mono for Android runtime (a host program, not rebuilt here). Activating the
 * managed peer of a Java object needs that runtime; without it this does nothing.
 */
package mono.android;

public class TypeManager {
    public static void Activate(String managedType, String signature, Object instance, Object[] parameters) {
    }
}
