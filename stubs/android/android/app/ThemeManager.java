/*
 * Stand-in for the phone vendor's theme service, which no registry serves. The phone hands it out
 * as the "theme" system service; it answers the style it was made with, whose third character
 * is "1" for the light theme.
 */
package android.app;

public class ThemeManager {

    private final String mStyle;

    public ThemeManager(String style) {
        mStyle = style;
    }

    public String getAppThemeStyle(int app) {
        return mStyle;
    }
}
