/*
 * Builds the ordered Info lists that a profile screen shows from a ProfileDelegate: a fixed list
 * for editing and a shorter list for display that skips empty fields. The editability of each
 * entry comes from the contact's per-property permission. Each Info constructor call relies on
 * Info's type-to-label map.
 */
package com.cisco.jabber.service.contact.profile;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.jabber.jcf.contactservicemodule.ContactPropertyType;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.List;

final class ProfileInfoBuilder {

    /**
     * Null and empty strings are both skipped, through TextUtils.isEmpty.
     */
    private static void addInfoIfNotEmpty(List<Info> infos, String item, Info.Type type, boolean editable) {
        if (!TextUtils.isEmpty(item)) {
            infos.add(new Info(item, type, editable));
        }
    }

    /**
     * Always returns seven entries in the order name, title, company, street, city, state and post
     * code, with empty values included. No combined ADDRESS entry appears here.
     */
    public static List<Info> getEditInfos(ProfileDelegate delegate, Context context) {
        final List<Info> infos = new ArrayList<Info>();

		infos.add(new Info(delegate.getName(), Info.Type.NAME, delegate.getContact().IsPropertyEditable(ContactPropertyType.DisplayName)));
		infos.add(new Info(delegate.getTitle(), Info.Type.TITLE, delegate.getContact().IsPropertyEditable(ContactPropertyType.Title)));
		infos.add(new Info(delegate.getCompany(), Info.Type.COMPANY, delegate.getContact().IsPropertyEditable(ContactPropertyType.CompanyName)));
		infos.add(new Info(delegate.getStreetAddress(), Info.Type.STREET, delegate.getContact().IsPropertyEditable(ContactPropertyType.StreetAddress)));
		// City is paired with the contact's Location property, matching saveProfileInfo, which
		// stores CITY through setLocation.
		infos.add(new Info(delegate.getCity(), Info.Type.CITY, delegate.getContact().IsPropertyEditable(ContactPropertyType.Location)));
		infos.add(new Info(delegate.getState(), Info.Type.STATE, delegate.getContact().IsPropertyEditable(ContactPropertyType.State)));
		infos.add(new Info(delegate.getPostalCode(), Info.Type.POST_CODE, delegate.getContact().IsPropertyEditable(ContactPropertyType.PostalCode)));


		// Each logged value is read from the delegate again after the list is built, and the
		// context serves as the log source.
		Logger.debug(Logger.LoggerModule.PROFILE, context, "getEditInfos", "Get Edit Display Name: %s", delegate.getName());

        Logger.debug(Logger.LoggerModule.PROFILE, context, "getEditInfos", "Get Edit Title: %s", delegate.getTitle());

        Logger.debug(Logger.LoggerModule.PROFILE, context, "getEditInfos", "Get Edit Company: %s", delegate.getCompany());

        Logger.debug(Logger.LoggerModule.PROFILE, context, "getEditInfos", "Get Edit Street: %s", delegate.getStreetAddress());

        Logger.debug(Logger.LoggerModule.PROFILE, context, "getEditInfos", "Get Edit City: %s", delegate.getCity());

        Logger.debug(Logger.LoggerModule.PROFILE, context, "getEditInfos", "Get Edit State: %s", delegate.getState());

        Logger.debug(Logger.LoggerModule.PROFILE, context, "getEditInfos", "Get Edit Post Code: %s", delegate.getPostalCode());

        return infos;
    }

    /**
     * Returns at most four entries, in the order name, title, company and full address, leaving
     * out any that are null or empty. For example, a contact with only a name and an address
     * yields two entries.
     */
    public static List<Info> getDisplayInfos(ProfileDelegate delegate) {
        final List<Info> infos = new ArrayList<Info>();

		addInfoIfNotEmpty(infos, delegate.getName(), Info.Type.NAME, delegate.getContact().IsPropertyEditable(ContactPropertyType.DisplayName));
		addInfoIfNotEmpty(infos, delegate.getTitle(), Info.Type.TITLE, delegate.getContact().IsPropertyEditable(ContactPropertyType.Title));
		addInfoIfNotEmpty(infos, delegate.getCompany(), Info.Type.COMPANY, delegate.getContact().IsPropertyEditable(ContactPropertyType.CompanyName));
		// The combined address is always read-only here, and its street, city, state and post code
		// parts are not listed separately.
		addInfoIfNotEmpty(infos, delegate.getAddress(), Info.Type.ADDRESS, false);

        return infos;
    }
}
