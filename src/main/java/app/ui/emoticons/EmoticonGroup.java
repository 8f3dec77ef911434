/*
 * Groups emoticons under a name, a label and a tab icon, and creates the emoticon list on the
 * first add.
 */
package app.ui.emoticons;

import androidx.annotation.DrawableRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a collection of related emoticons.
 *
 */
public final class EmoticonGroup {

    @DrawableRes
    private int iconRes;

    private List<Emoticon> emoticons;
    private String label;
    private String name;

    EmoticonGroup(String name, String label, @DrawableRes int iconRes) {
        this.name = name;
        this.label = label;
        this.iconRes = iconRes;
    }

    /**
     * Keeps insertion order, so emoticons stay in the order the loader added them.
     */
    void addEmoticon(Emoticon emoticon) {
        if (emoticons == null) {
            emoticons = new ArrayList<>();
        }
        emoticons.add(emoticon);
    }

    public String getLabel() {
        return label;
    }

    @DrawableRes
    public int getIconResource() {
        return iconRes;
    }

    /**
     * Returns null until addEmoticon has been called at least once; getEmoticonCount reports 0 in
     * that case.
     */
    public List<Emoticon> getEmoticons() {
        return emoticons;
    }

    public int getEmoticonCount() {
        return emoticons == null ? 0 : emoticons.size();
    }
}
