/*
 * Holds three fixed int resource ids for a dialog's theme, title and button.
 */
package unnamed;

// Resource ids
public final class DialogResIds {
    public static final int themeId;
    public static final int titleId;
    public static final int buttonId;

    static {
        themeId = 2131821040;
        titleId = 2131821041;
        buttonId = 2131821050;
    }
}
