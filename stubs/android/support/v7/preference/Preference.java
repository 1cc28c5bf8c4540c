/*
 * Stand-in for the Android Support Library's Preference (not served by any reachable registry).
 * An interface, so that the stand-in preferences can extend the framework's own preference types
 * (which inflate, bind and show their dialogs) and still be cast to and from this type.
 */
package android.support.v7.preference;

public interface Preference {

    void setSummary(CharSequence summary);
}
