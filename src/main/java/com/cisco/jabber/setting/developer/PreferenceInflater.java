/*
 * Walks a preference XML resource depth-first without creating any Preference objects and fills
 * two caller-owned maps. container maps each preference key to a handler class name, and checker
 * maps each key to its value attribute. inflate opens the resource and always closes the parser.
 * inflateFromParser finds the root element, handles it, then parseChildren recurses through every
 * nested element. XML and I/O errors surface as InflateException carrying the parser position.
 */
package com.cisco.jabber.setting.developer;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import androidx.annotation.XmlRes;
import androidx.preference.R;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Parses a preference XML resource and stores, for each preference key, the related handler class
 * name and its value attribute, so that a handler can be bound to each preference.
 */


public class PreferenceInflater {

    /**
     * Supplies the resources and resolves the styled attributes of each element.
     */
    private final Context context;

    /**
     * Create a new PreferenceInflater instance.
     *
     * @param context The Context for the inflater.
     */
    public PreferenceInflater(Context context) {
        this.context = context;
    }

    /**
     * Only the root element passes through this wrapper. It rethrows InflateException unchanged
     * and wraps any other exception with the element position and name.
     */
    private final void inflatePreference(String name, AttributeSet attrs, Map<String, String> preferenceHandlerMap, Map<String, String> checker) {
        try {
            parsePreference(name, attrs, preferenceHandlerMap, checker);
        } catch (InflateException e) {
            throw e;

        } catch (Exception e) {
            final InflateException ie = new InflateException(attrs.getPositionDescription() + ": Error inflating class " + name);
            ie.initCause(e);
            throw ie;
        }
    }

    /**
     * Reads the attribute at index 6 of the Preference styleable as the key and ignores elements
     * without one. A handler attribute is mapped directly; failing that, a value attribute alone
     * maps the key to BooleanPreferenceHandler. Any non-empty value is also recorded in checker,
     * and a repeated key overwrites earlier entries. Example: key k with only value true gives
     * container k→BooleanPreferenceHandler and checker k→true.
     */
    private void parsePreference(String name, AttributeSet attrs, Map<String, String> preferenceHandlerMap, Map<String, String> checker) {
        final Context context = this.context;
        String key = null;
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.Preference, 0, 0);
        if (t.hasValue(6)) {
            key = t.getString(6);
        }
        // Recycled once the key is copied out, as TypedArray instances are pooled.
        t.recycle();

        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Resolved against the theme; index 0 is read as the handler name and index 1 as the
        // value.
        TypedArray ma = context.getTheme().obtainStyledAttributes(attrs, com.cisco.im.intune.R.styleable.PreferenceMoreAttribute, 0, 0);
        String handler = null, value = null;
        if (ma.hasValue(0)) {
            handler = ma.getString(0);
        }

        if (ma.hasValue(1)) {
            value = ma.getString(1);
        }
        if (!TextUtils.isEmpty(key)) {

            if (!TextUtils.isEmpty(handler)) {
                preferenceHandlerMap.put(key, handler);
            } else if (!TextUtils.isEmpty(value)) {
                preferenceHandlerMap.put(key, BooleanPreferenceHandler.class.getName());
            }
            if (!TextUtils.isEmpty(value)) {
                checker.put(key, value);
            }
        }
        ma.recycle();
    }

    /**
     * Handles every element below the parser's current depth. attrs is a view of the same parser,
     * so it always describes the element the parser just reached.
     */
    private void parseChildren(XmlResourceParser parser, AttributeSet attrs, Map<String, String> container, Map<String, String> checker) throws XmlPullParserException, IOException {
        final int depth = parser.getDepth();

        int type;
        // Stops at the END_TAG that closes the element where this call began, or at end of
        // document; deeper END_TAGs and text events are skipped.
        while (((type = parser.next()) != XmlPullParser.END_TAG ||
                parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();
            parsePreference(name, attrs, container, checker);
            // Recurses into this element's children; the call returns after its closing tag, so
            // the loop resumes with the next sibling.
            parseChildren(parser, attrs, container, checker);
        }
    }

    /**
     * Parses the preferences of the specified XML resource.
     *
     * @param resource ID for an XML resource to load
     */
    public void inflate(@XmlRes int resource, Map<String, String> container, Map<String, String> checker) {
        // The parser is closed in finally even when inflation throws.
        XmlResourceParser parser = context.getResources().getXml(resource);
        try {
            inflateFromParser(parser, container, checker);
        } finally {
            parser.close();
        }
    }

    /**
     * Parses from an already open parser, which the caller must close. Events are skipped up to
     * the first START_TAG, and a document without one throws.
     */
    public void inflateFromParser(XmlResourceParser parser, Map<String, String> container, Map<String, String> checker) {

        final AttributeSet attrs = Xml.asAttributeSet(parser);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }

            if (type != XmlPullParser.START_TAG) {
                throw new InflateException(parser.getPositionDescription() + ": No start tag found!");
            }
            final String name = parser.getName();

            inflatePreference(name, attrs, container, checker);
            parseChildren(parser, attrs, container, checker);

        } catch (InflateException e) {
            throw e;

        } catch (XmlPullParserException e) {
            // XML syntax errors become an InflateException with the original as cause.
            final InflateException ie = new InflateException(e.getMessage());
            ie.initCause(e);
            throw ie;

        } catch (IOException e) {
            final InflateException ie = new InflateException(parser.getPositionDescription() + ": " + e.getMessage());
            ie.initCause(e);
            throw ie;
        }
    }

}
