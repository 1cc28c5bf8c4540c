/*
 * Stand-in for the Android Support Library's ActionBar (not served by any reachable registry),
 * wrapping the framework action bar. The short method names are the ones the callers use.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** show */
    public void a() {
        actionBar.show();
    }

    /** no custom view */
    public void b() {
        actionBar.setDisplayShowCustomEnabled(false);
    }

    /** setDisplayShowHomeEnabled */
    public void c(boolean show) {
        actionBar.setDisplayShowHomeEnabled(show);
    }

    /** setDisplayHomeAsUpEnabled: the up arrow reaches onOptionsItemSelected as android.R.id.home */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setDisplayShowTitleEnabled */
    public void b(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /** setTitle */
    public void a(int titleRes) {
        actionBar.setTitle(titleRes);
    }
}
