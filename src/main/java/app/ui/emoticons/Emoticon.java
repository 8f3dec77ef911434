/*
 * Holds one emoticon's display data: image and icon drawables, a text, name and label that can
 * each come from a string resource or a plain string, a relative path and alternate texts.
 * Instances are made only through the nested Builder, because the constructor is private. The
 * text, name and label getters take a Context so that a nonzero resource id can be resolved. An id
 * of 0 means unset, and the plain field is returned instead.
 */
package app.ui.emoticons;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the attributes of an emoticon.
 *
 */
public final class Emoticon {

    @StringRes
    private int nameRes;
    @DrawableRes
    private int iconRes;
    private String name = "";
    private String text;
    @StringRes
    private int textRes;
    private String label;
    @StringRes
    private int labelRes;
    private String rpath;

    /**
     * A list of alternative emoticon texts that also use this emoticon.
     */
    private List<String> alternates = new ArrayList<>(0);

    private int imageRes;

    private Emoticon() {
    }

    /**
     * Returns the live list, not a copy, and the XML loader appends alternates to it directly.
     */
    public List<String> getAlternates() {
        return alternates;
    }

    public int getImageResource() {
        return imageRes;
    }

    @DrawableRes
    public int getIconResource() {
        return iconRes;
    }

    public String getLabel(Context context) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return label;
    }

    public String getName(Context context) {
        if (nameRes != 0) {
            return context.getString(nameRes);
        }
        return name;
    }

    public String getRpath() {
        return rpath;
    }

    public String getText(Context context) {
        if (textRes != 0) {
            return context.getString(textRes);
        }
        return text;
    }

    /**
     * A builder for {@link Emoticon}.
     */
    public static class Builder {
        /**
         * build returns this same instance, not a copy, so setters called after build still change
         * the emoticon already handed out.
         */
        Emoticon emoticon = new Emoticon();

        public Emoticon build() {
            return emoticon;
        }

        public Builder setImageRes(@DrawableRes int imageRes) {
            emoticon.imageRes = imageRes;
            return this;
        }

        public Builder setIconRes(@DrawableRes int iconRes) {
            emoticon.iconRes = iconRes;
            return this;
        }

        public Builder setLabelRes(@StringRes int labelRes) {
            emoticon.labelRes = labelRes;
            return this;
        }

        public Builder setNameRes(@StringRes int nameRes) {
            emoticon.nameRes = nameRes;
            return this;
        }

        Builder setRpath(String rpath) {
            emoticon.rpath = rpath;
            return this;
        }

        public Builder setText(String text) {
            emoticon.text = text;
            return this;
        }
    }
}
