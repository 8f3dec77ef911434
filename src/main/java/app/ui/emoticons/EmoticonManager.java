/*
 * Loads emoticon groups from XML resources into a single shared instance and indexes them by text
 * for lookup. initialize must run first: it puts the static group at index 0 and the animated
 * group at index 1 of the group list, and loads a hidden group kept outside that list. It then
 * builds the lookup maps and initializes the matcher. The static accessors read the groups by
 * those fixed positions, and the combined list, the text maps and the maximum text length are
 * computed lazily from them and cached.
 */
package app.ui.emoticons;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Entry point for accessing the emoticons.
 *
 */
public final class EmoticonManager {
    private static final EmoticonManager instance = new EmoticonManager();
    /**
     * Only the static and animated groups are added here, and each initialize call appends both
     * again.
     */
    private List<EmoticonGroup> groups = new ArrayList<>();
    private HashMap<String, Emoticon> emoticonMap;
    private HashMap<String, Emoticon> animateEmoticonMap;
    private List<Emoticon> allEmoticons;
    private Emoticon deleteEmoticon;
    private EmoticonGroup hideGroup;
    private int maxTextLength;

    private EmoticonManager() {
    }

    /**
     * Scans the static and hidden emoticons only, using each primary text and not the alternates;
     * for example, texts of lengths 2, 5 and 3 give 5.
     */
    private int findMaxTextLength(Context context) {
        int maxLength = 0;
        for (int i = 0; i < getAllEmoticons().size(); i++) {
            int textLength = getAllEmoticons().get(i).getText(context).length();
            if (maxLength < textLength) {
                maxLength = textLength;
            }
        }
        return maxLength;
    }

    public static List<Emoticon> getAllEmoticons() {
        // lazy loading all the emoticons
        if (instance.allEmoticons == null || instance.allEmoticons.size() == 0) {
            instance.allEmoticons = new ArrayList<>();
            instance.allEmoticons.addAll(getStaticEmoticons());
            instance.allEmoticons.addAll(instance.hideGroup.getEmoticons());
        }
        return instance.allEmoticons;
    }

    public static List<Emoticon> getAnimateEmoticons() {
        return instance.groups.get(1).getEmoticons();
    }

    public static Emoticon getDeleteEmoticon() {
        if (instance.deleteEmoticon == null) {
            instance.deleteEmoticon = new Emoticon.Builder()
                    .setImageRes(Drawables.ic_delete)
                    .setNameRes(EmoticonResourceIds.emo_delete_emoticon)
                    .build();
        }
        return instance.deleteEmoticon;
    }

    public static List<EmoticonGroup> getGroups() {
        return instance.groups;
    }

    public static EmoticonManager getInstance() {
        return instance;
    }

    public static List<Emoticon> getStaticEmoticons() {
        return instance.groups.get(0).getEmoticons();
    }

    /**
     * Keys come from getText, and each alternate maps to the same emoticon. A key seen twice keeps
     * the later emoticon, so a hidden entry replaces a static one with equal text. The animated
     * map has no alternates. Each map is built only while its field is null.
     */
    private void buildMaps(Context context) {
        if (emoticonMap == null) {
            emoticonMap = new HashMap<>();

            for (Emoticon emoticon : getAllEmoticons()) {
                emoticonMap.put(emoticon.getText(context), emoticon);

                for (String alt : emoticon.getAlternates()) {
                    emoticonMap.put(alt, emoticon);
                }
            }
        }

        if (animateEmoticonMap == null) {
            animateEmoticonMap = new HashMap<>();

            for (Emoticon emoticon : getAnimateEmoticons()) {
                animateEmoticonMap.put(emoticon.getText(context), emoticon);
            }
        }
    }

    /**
     * Streams the XML with a pull parser and adds one emoticon per emoticon start tag, in document
     * order. An absent attribute reads as resource id 0, which the Emoticon getters treat as
     * unset. Any exception is printed and stops the loop, and the emoticons added so far stay in
     * the group.
     */
    private void loadGroup(Context context, @XmlRes int xmlRes, EmoticonGroup group) {

        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            // Tracks the emoticon element that is currently open so that nested alt tags attach to
            // it. It is reset to null at that element's end tag, so an alt outside any emoticon is
            // dropped.
            Emoticon emoticon = null;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (TextUtils.equals(parser.getName(), "emoticon")) {
                            // Read the emoticon's attributes
                            int imageRes = parser.getAttributeResourceValue(null, "image", 0);
                            String text = parser.getAttributeValue(null, "text");
                            int iconRes = parser.getAttributeResourceValue(null, "icon", 0);
                            int nameRes = parser.getAttributeResourceValue(null, "name", 0);
                            int labelRes = parser.getAttributeResourceValue(null, "label", 0);
                            String rpath = parser.getAttributeValue(null, "rpath");

                            //Add item
                            emoticon = new Emoticon.Builder()
                                    .setText(text)
                                    .setLabelRes(labelRes)
                                    .setNameRes(nameRes)
                                    .setImageRes(imageRes)
                                    .setIconRes(iconRes)
                                    .setRpath(rpath)
                                    .build();

                            group.addEmoticon(emoticon);
                        } else if (TextUtils.equals(parser.getName(), "alt")) {
                            // only allow alt's in emoticons we know about.
                            String text = parser.nextText();
                            if (!TextUtils.isEmpty(text) && emoticon != null) {
                                emoticon.getAlternates().add(text);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (TextUtils.equals(parser.getName(), "emoticon")) {
                            emoticon = null;
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initialize(Context context) {
        // Static Emoticons
        String staticLabel = context.getString(EmoticonResourceIds.emo_group_static_emoticons);
        EmoticonGroup staticGroup = new EmoticonGroup(staticLabel,
                staticLabel, Drawables.ic_emotion_static_tab_selector);
        groups.add(staticGroup);
        loadGroup(context, EmoticonGroupIds.static_emoticons, staticGroup);

        // Animated Emoticons
        String animateLabel = context.getString(EmoticonResourceIds.emo_group_animate_emoticons);
        EmoticonGroup animateGroup = new EmoticonGroup(animateLabel,
                animateLabel, Drawables.ic_emotion_animate_tab_selector);
        groups.add(animateGroup);
        loadGroup(context, EmoticonGroupIds.animate_emoticons, animateGroup);

        // Hidden Emoticons
        String hideLabel = context.getString(EmoticonResourceIds.emo_group_hide_emoticons);
        hideGroup = new EmoticonGroup(hideLabel, hideLabel, Drawables.ic_emoticon_sun);
        loadGroup(context, EmoticonGroupIds.hide_emoticons, hideGroup);

        // The maps are built only after all three groups are loaded, because they read from those
        // groups. The matcher is initialized last.
        buildMaps(context);
        EmoticonMatcher.initialize(context);
    }

    @Nullable
    Emoticon findAnimateEmoticon(String text) {
        return animateEmoticonMap.get(text);
    }

    /**
     * Zero means not yet computed, so when every text is empty the scan runs again on each call.
     */
    int getMaxTextLength(Context context) {
        if (maxTextLength == 0) {
            maxTextLength = findMaxTextLength(context);
        }
        return maxTextLength;
    }

    /**
     * Exact-match lookup over the static and hidden texts and their alternates. It returns null
     * when the text is absent and expects initialize to have built the map.
     */
    @Nullable
    Emoticon findEmoticon(String text) {
        return emoticonMap.get(text);
    }

    @NonNull
    HashMap<String, Emoticon> getEmoticonMap(Context context) {
        if (emoticonMap == null) {
            buildMaps(context);
        }
        return emoticonMap;
    }
}
