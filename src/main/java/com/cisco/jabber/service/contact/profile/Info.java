/*
 * Pairs a profile field's text value with its Type and caches the string resource id that labels
 * that type. The id comes from a static map filled once when the class loads. Only editable can
 * change after construction.
 */
package com.cisco.jabber.service.contact.profile;

import com.cisco.im.intune.R;

import java.util.HashMap;
import java.util.Map;

public final class Info {

    public enum Type {
        NAME,
        TITLE,
        COMPANY,
        ADDRESS,
        STREET,
        CITY,
        STATE,
        POST_CODE
    }

    /**
     * Holds an entry for every Type, so the constructor's lookup finds an id for any non-null
     * type. A null type yields null, and unboxing that into stringId throws NullPointerException.
     */
    private static final Map<Type, Integer> typeStringIds = new HashMap<>();

    static {
        typeStringIds.put(Type.NAME, R.string.profile_item_info_type_name);
        typeStringIds.put(Type.COMPANY, R.string.profile_item_info_type_company);
        typeStringIds.put(Type.TITLE, R.string.profile_item_info_type_title);
        typeStringIds.put(Type.ADDRESS, R.string.profile_item_info_type_address);
        typeStringIds.put(Type.STREET, R.string.profile_item_info_type_street);
        typeStringIds.put(Type.CITY, R.string.profile_item_info_type_city);
        typeStringIds.put(Type.STATE, R.string.profile_item_info_type_state);
        typeStringIds.put(Type.POST_CODE, R.string.profile_item_info_type_post_code);
    }

    public final String value;
    public final Type type;
    public final int stringId;

	public boolean editable;

    public Info(String value, Type type, boolean editable) {
        this.value = value;
        this.type = type;
        this.stringId = typeStringIds.get(type);
        this.editable = editable;

    }

}
