/*
 * Stand-in for the support library's ActionBar under the short member names that the app calls,
 * each handing on to the framework action bar:
 * a() shows the bar, b() reads whether it shows, a(boolean) shows Up, b(boolean) makes home a
 * button, c(boolean) turns the logo in place of the icon on or off, a(int) sets the title.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public boolean b() {
        return bar.isShowing();
    }

    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void a(int resId) {
        bar.setTitle(resId);
    }
}
