/*
 * Exposes the AppTheme style resource ID as a non-final static int.
 */
package so.tla.talk;

public abstract class ThemeResources {
    public static int themeId = R.style.AppTheme;
}
