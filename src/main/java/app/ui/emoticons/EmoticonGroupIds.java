/*
 * Three int constants named for emoticon groups, written as literal values rather than R
 * references.
 */
package app.ui.emoticons;

public final class EmoticonGroupIds {
    public static final int animate_emoticons = 2132082689;
    public static final int hide_emoticons = 2132082696;
    public static final int static_emoticons = 2132082699;
}
