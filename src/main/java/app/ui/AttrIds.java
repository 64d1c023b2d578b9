package app.ui;

// Attribute resource ids.
public final class AttrIds {
    /**
     * The number is a generated resource id and must match the app's resources.
     */
    public static final int[] ids = {2130903220};
}
