/*
 * Stand-in for the Mono for Android runtime (a host program, not rebuilt here): the interface that
 * Java peers of managed objects implement.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
