/*
 * Mirrors Jabber contacts into the Android contacts provider under the account type
 * "com.cisco.im.intune.account", and keeps a profile (self) raw contact for the signed-in user.
 * Reads go through MAMContentResolverManagement queries. Writes are mostly queued on a
 * ContactBatch and applied by execute(), which the loops call each time 50 operations are pending.
 * updateContacts chooses, for each contact, between insert (addContact), delete (deleteContact)
 * and a row-by-row diff (updateContact), and updateStatuses writes presence rows through
 * updatePresence. Static fields hold shared state: selfUri caches the profile raw contact URI,
 * selfContact is the last self ContactInfo, and enabled gates all presence writes.
 */
package com.cisco.jabber.service.contact.delegate;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import contact.sync.AccountHelper;
import contact.sync.ContactBatch;
import contact.sync.ContactInfo;
import contact.sync.RawContactBuilder;

import java.util.ArrayList;
import java.util.List;

public final class NativeContacts {
    /**
     * The class object itself, so it is the same monitor that the synchronized
     * (NativeContacts.class) blocks take; here it is only passed to Logger as the log source.
     */
    private static final Object lock = NativeContacts.class;
    /**
     * Set only by updateSelfContact; clearSelfPresence reuses it to publish an offline status.
     */
    private static ContactInfo selfContact = null;
    /**
     * Reassigned on every updateContacts call; the other methods use their own local resolvers.
     */
    private static ContentResolver resolver = null;
    /**
     * Null until getSelfUri finds the profile raw contact; once set it is returned as is and never
     * re-queried.
     */
    private static Uri selfUri = null;

    /**
     * While false, updateStatuses returns at once, so neither updatePresence nor clearSelfPresence
     * writes anything.
     */
    public static boolean enabled = false;
    public static boolean updating = false;

    private NativeContacts() {
    }

    /**
     * A single-column projection; findDataId reads the row id from cursor column 0.
     */
    private static final class IdQuery {
        public static final String[] projection = new String[]{BaseColumns._ID};
    }

    /**
     * Column 0 is the raw contact id that findRawContactId returns.
     */
    private static final class RawContactQuery {
        public static final Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        public static final String[] projection = new String[]{BaseColumns._ID
                , RawContacts.CONTACT_ID};
    }

    /**
     * updateContact reads this cursor by index, so the order is a contract: 2 MIMETYPE, 3 DATA1, 4
     * DATA2, 5 DATA3, 8 DATA4, 9 DATA5, 10 DATA8, 11 DATA9, 12 DATA10, 13 DATA7. Inserting or
     * moving a column shifts every later read.
     */
    private final static class DataQuery {
        public static final Uri dataUri = Data.CONTENT_URI;
        public static final String[] projection = new String[]{Data._ID, RawContacts.SOURCE_ID, Data.MIMETYPE
                , Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA15, Data.SYNC1, Data.DATA4, Data.DATA5
                , Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA7};
    }

    /**
     * The URI carries CALLER_IS_SYNCADAPTER=true so the provider treats the caller as the sync
     * adapter; getDirtyContacts reads only columns 0 (_ID) and 1 (SOURCE_ID).
     */
    private static final class SyncRawContactQuery {
        public static final Uri syncUri = ContactsContract.RawContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true")
                .build();
        public static final String[] projection = new String[]{BaseColumns._ID, RawContacts.SOURCE_ID
                , RawContacts.DIRTY, RawContacts.DELETED, RawContacts.VERSION};
    }

    /**
     * Inserts a read-only profile raw contact whose account name and SOURCE_ID are both self's
     * URI, then refreshes selfUri. getSelfUri matches on the name from AccountHelper, so the cache
     * is filled only when that name equals self.getUri().
     */
    private static void createSelfRawContact(final Context context, final ContactInfo self) {
        ContentValues args = new ContentValues();
        final ContentResolver resolver = context.getContentResolver();
        ContactBatch batch = new ContactBatch(resolver);

        args.put(ContactsContract.RawContacts.ACCOUNT_NAME, self.getUri());
        args.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.cisco.im.intune.account");
        args.put(ContactsContract.RawContacts.SOURCE_ID, self.getUri());
        args.put(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, 1);

        batch.add(ContentProviderOperation.newInsert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI)
                .withValues(args).build());
        // The insert is committed before the lookup, so the query in getSelfUri can see the new
        // row.
        batch.execute();

        selfUri = getSelfUri(context);
    }

    /**
     * Only queues insert operations on the caller's batch through RawContactBuilder; nothing
     * reaches the provider until the caller runs batch.execute(). Each phone number goes in twice:
     * once as a standard Phone row and once as a Jabber phone row that carries the cross-launch
     * label. The IM row added last is the data row that findDataId later looks up to attach
     * presence.
     */
    public static void addContact(final Context context, final String account
            , final ContactInfo contact, final long groupId, final boolean isSyncAdapter
            , final ContactBatch batch) {
        RawContactBuilder builder = RawContactBuilder.createRawContact(context
                , contact.getUri(), account, isSyncAdapter, batch);

        // Label text placed on every Jabber phone row inserted here; updateContact inserts the
        // same rows with an empty label instead.
        final String crossLaunchTitle = context.getString(R.string.cross_launch_call);
        // Jabber phone types: 1 = mobile, 2 = work, 3 = home
        builder.addName(contact.getDisplayNameWithoutDomain(), contact.getFirstName()
                , contact.getMiddleName(), contact.getLastName())
                .addEmail(contact.getEmail())
                .addPhoneNumber(contact.getMobilePhone(), Phone.TYPE_MOBILE)
                .addPhoneNumber(contact.getHomePhone(), Phone.TYPE_HOME)
                .addPhoneNumber(contact.getWorkPhone(), Phone.TYPE_WORK)
                .addJabberPhone(contact.getMobilePhone(), crossLaunchTitle, 1)
                .addJabberPhone(contact.getHomePhone(), crossLaunchTitle, 3)
                .addJabberPhone(contact.getWorkPhone(), crossLaunchTitle, 2)
                .addSipAddress(contact.getSipAddress())
                .addOrganization(contact.getTitle(), contact.getCompany())
                .addPostalAddress(contact.getStreetAddress(), contact.getLocation()
                        , contact.getRegion(), contact.getCountry(), contact.getPostalCode())
                .addPhoto(contact.getJid(), AvatarLoader.loadAvatarBitmap(contact.getContactId()))
                .addIm(contact.getUri());

        // A negative groupId skips membership; updateSelfProfile passes -1, so the self contact
        // joins no group.
        if (groupId >= 0) {
            builder.addGroupMembership(groupId);
        }
    }

    /**
     * Publishes OFFLINE with an empty status text for the cached self contact. The timestamp field
     * carries the raw contact id, which updatePresence uses to choose the profile URIs. Nothing
     * happens when selfUri is unset, when its id is below the profile range, or when enabled is
     * false.
     */
    public static void clearSelfPresence(final Context context) {
        if (null != selfUri) {
            // parseId takes the last path segment, which getSelfUri set to the raw contact _ID.
            long id = ContentUris.parseId(selfUri);
            // Profile rows are numbered from Profile.MIN_ID upward, so a smaller id does not
            // belong to the profile and is skipped.
            if (id >= Profile.MIN_ID) {
                selfContact.setTimestamp(id);
                selfContact.setPresenceState(StatusUpdates.OFFLINE);
                selfContact.setAvatarUri("");
                List<ContactInfo> selfContacts = new ArrayList<>();
                selfContacts.add(selfContact);
                updateStatuses(context, selfContacts);
            }
        }
    }

    /**
     * Returns the _ID of the first IM data row whose raw contact SOURCE_ID equals uri, or 0 when
     * there is none. The id argument only chooses the table: a profile-range id searches the
     * profile data URI and any other id searches Data.CONTENT_URI. The SOURCE_ID filter works
     * because rows in the data table also expose their raw contact's columns.
     */
    private static long findDataId(final ContentResolver resolver, final String uri, final long id) {
        long dataId = 0;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        // ids in the profile range are stored under the profile URIs
        if (id >= Profile.MIN_ID) {
            dataUri = Uri.withAppendedPath(Profile.CONTENT_URI, "data");
        }
        Cursor c = null;
        try {
            c = MAMContentResolverManagement.query(resolver, dataUri
                    , IdQuery.projection, RawContacts.SOURCE_ID + "=? AND " + Data.MIMETYPE + "=?"
                    , new String[]{String.valueOf(uri), Im.CONTENT_ITEM_TYPE}
                    , null);
            if (null != c && c.moveToFirst()) {
                dataId = c.getLong(0);
            }
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
        return dataId;
    }

    /**
     * Returns the raw contact _ID of the app account whose SOURCE_ID equals uri, taking the first
     * match. It returns 0 when the cursor is null or empty.
     */
    public static long findRawContactId(final ContentResolver resolver, final String uri) {
        final long nativeContactId;
        Cursor c = MAMContentResolverManagement.query(resolver, RawContactQuery.uri
                , RawContactQuery.projection, ContactsContract.RawContacts.ACCOUNT_TYPE
                        + "='" + "com.cisco.im.intune.account" + "' AND "
                        + RawContacts.SOURCE_ID + "=?"
                , new String[]{String.valueOf(uri)}, null);
        try {
            // 0 is the not-found value that updateContacts and updatePhoto test for.
            nativeContactId = (null == c || !c.moveToFirst()) ? 0 : c.getLong(0);
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return nativeContactId;
    }

    /**
     * Determine whether jabber contacts is visible on Android native contact.
     * If true, Jabber contacts are visible on Android native contacts.
     * Otherwise, jabber contacts are not visible.
     * <p/>
     * It only affect the contacts without any group membership.
     */
    public static void setUngroupedVisible(final Context context, final Account account
            , final boolean visible) {
        ContentValues args = new ContentValues();
        args.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        args.put(ContactsContract.Settings.ACCOUNT_TYPE, "com.cisco.im.intune.account");
        // The provider stores the flag as an integer, so true is written as 1 and false as 0.
        args.put(ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
        // The row is keyed by the account's name with the fixed account type, not with
        // account.type.
        MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContract.Settings.CONTENT_URI
                , args);
    }

    /**
     * Looks up the application's contact group of the account and creates it when missing.
     *
     * @return the group id, or 0 if it could not be created.
     */
    public static long getOrCreateGroupId(final Context context, final Account account) {
        final ContentResolver resolver = context.getContentResolver();
        final Integer one = 1;
        long groupId;
        // The group is matched by account name, account type and a title equal to the app_name
        // string, and the first row found wins.
        Cursor c = MAMContentResolverManagement.query(resolver, ContactsContract.Groups.CONTENT_URI
                , new String[]{BaseColumns._ID}
                , "account_name=? AND account_type=? AND title=?"
                , new String[]{account.name, account.type, context.getString(R.string.app_name)}, null);
        if (c != null) {
            try {
                groupId = c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        } else {
            groupId = 0;
        }
        // A null cursor and an empty result both leave 0, and either one leads to creating the
        // group.
        if (groupId == 0) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
            values.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
            values.put(ContactsContract.Groups.TITLE, context.getString(R.string.app_name));
            // The group is made read-only and visible, and its SOURCE_ID repeats the title.
            values.put(ContactsContract.Groups.GROUP_IS_READ_ONLY, one);
            values.put(ContactsContract.Groups.GROUP_VISIBLE, one);
            values.put(ContactsContract.Groups.SOURCE_ID, context.getString(R.string.app_name));
            Uri groupUri = MAMContentResolverManagement.insert(resolver, ContactsContract.Groups.CONTENT_URI, values);
            // When the insert returns null, groupId stays 0.
            if (groupUri != null) {
                groupId = ContentUris.parseId(groupUri);
            }
        }
        return groupId;
    }

    /**
     * Compares the existing data rows of one raw contact with contact, queues an update or delete
     * for each matching row, then queues inserts for every kind it did not see. Each boolean
     * records one kind found, e.g. foundHomePhone for a Phone row of TYPE_HOME. Only
     * forceUpdatePhoto is handed on, to RawContactBuilder.forRawContact; all changes land on the
     * caller's batch.
     */
    public static void updateContact(final Context context, final ContentResolver resolver
            , final ContactInfo contact, final boolean forceUpdateName
            , final boolean forceUpdateTitle, final boolean forceUpdateEmail
            , final boolean forceUpdatePhoto, final long nativeContactId
            , final ContactBatch batch) {
        boolean nameFound = false;
        boolean emailFound = false;
        boolean organizationFound = false;
        boolean addressFound = false;
        boolean foundHomePhone = false;
        boolean foundWorkPhone = false;
        boolean foundMobilePhone = false;
        boolean foundPhoto = false;
        boolean foundSip = false;
        boolean foundJabberHomePhone = false;
        boolean foundJabberWorkPhone = false;
        boolean foundJabberMobilePhone = false;
        Uri dataUri = Data.CONTENT_URI;
        // Profile raw contacts keep their data under the profile URI, so a profile-range id
        // changes the table that is queried.
        if (nativeContactId >= Profile.MIN_ID) {
            dataUri = Uri.withAppendedPath(Profile.CONTENT_URI, "data");
        }
        Cursor c = MAMContentResolverManagement.query(resolver, dataUri, DataQuery.projection
                , Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(nativeContactId)}, null);
        RawContactBuilder builder = RawContactBuilder.forRawContact(
                context, nativeContactId, forceUpdatePhoto, batch);
        try {
            if (null != c) {
                // Each row is dispatched on its MIMETYPE (column 2); rows of any other type are
                // skipped.
                while (c.moveToNext()) {
                    final long id = c.getLong(0);
                    final String mimetype = c.getString(2);
                    final Uri dataIdUri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                    // For names the standard columns are DATA1 display name, DATA2 given name,
                    // DATA3 family name and DATA5 middle name, which are cursor indexes 3, 4, 5
                    // and 9.
                    if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                        nameFound = true;
                        String displayName = c.getString(3);
                        String firstName = c.getString(4);
                        String middleName = c.getString(9);
                        String lastName = c.getString(5);
                        builder.updateName(dataIdUri, displayName, contact.getDisplayNameWithoutDomain(), firstName
                                , contact.getFirstName(), middleName
                                , contact.getMiddleName(), lastName, contact.getLastName());
                    } else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                        // Phone keeps its TYPE in DATA2 (index 4) and the number in DATA1 (index
                        // 3). Types other than home, mobile and work are skipped and do not count
                        // as found.
                        final int type = c.getInt(4);
                        String phoneNumber = c.getString(3);
                        if (type == Phone.TYPE_HOME) {
                            foundHomePhone = true;
                            builder.updatePhoneValueOrDelete(phoneNumber, contact.getHomePhone(), dataIdUri);
                        } else if (type == Phone.TYPE_MOBILE) {
                            foundMobilePhone = true;
                            builder.updatePhoneValueOrDelete(phoneNumber, contact.getMobilePhone(), dataIdUri);
                        } else if (type == Phone.TYPE_WORK) {
                            // a work entry that is not a dialable number holds the SIP address
                            if (JabberUtils.isDialPadCharsOnly(phoneNumber)) {
                                // Only a dial-pad work entry counts as the work phone; a
                                // non-dial-pad entry sets foundSip, so a work phone is still added
                                // below.
                                foundWorkPhone = true;
                                builder.updatePhoneValueOrDelete(phoneNumber, contact.getWorkPhone(), dataIdUri);
                            } else {
                                foundSip = true;
                                builder.updatePhoneValue(phoneNumber, contact.getSipAddress(), dataIdUri);
                            }
                        }
                    } else if (mimetype.equals("vnd.android.cursor.item/vnd.com.cisco.jabber.phone")) {
                        // Here DATA1 (index 3) holds the Jabber phone type, using the same 1/2/3
                        // codes as addContact; DATA3 and DATA2 (indexes 5 and 4) are passed in
                        // that order to updateDisplayName.
                        int type = c.getInt(3);
                        if (type == 1) {
                            foundJabberMobilePhone = true;
                            builder.updateDisplayName(c.getString(5), c.getString(4)
                                    , contact.getMobilePhone(), dataIdUri, "");
                        } else if (type == 2) {
                            foundJabberWorkPhone = true;
                            builder.updateDisplayName(c.getString(5), c.getString(4)
                                    , contact.getWorkPhone(), dataIdUri, "");
                        } else if (type == 3) {
                            foundJabberHomePhone = true;
                            builder.updateDisplayName(c.getString(5), c.getString(4)
                                    , contact.getHomePhone(), dataIdUri, "");
                        }
                    } else if (mimetype.equals(SipAddress.CONTENT_ITEM_TYPE)) {
                        foundSip = true;
                        builder.updatePhoneValue(c.getString(3)
                                , contact.getSipAddress(), dataIdUri);
                    } else if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
                        emailFound = true;
                        // updateDataValue takes the new value first and the stored one second, the
                        // reverse of updatePhoneValue.
                        builder.updateDataValue(contact.getEmail(), c.getString(3), dataIdUri);
                    } else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE)) {
                        organizationFound = true;
                        // Organization keeps TITLE in DATA4 (index 8) and COMPANY in DATA1 (index
                        // 3).
                        builder.updateOrganization(c.getString(8), contact.getTitle()
                                , c.getString(3), contact.getCompany(), dataIdUri);
                    } else if (mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                        addressFound = true;
                        // Postal columns: STREET DATA4 (8), CITY DATA7 (13), REGION DATA8 (10),
                        // COUNTRY DATA10 (12), POSTCODE DATA9 (11).
                        builder.updatePostalAddress(c.getString(8), contact.getStreetAddress()
                                , c.getString(13), contact.getLocation()
                                , c.getString(10), contact.getRegion()
                                , c.getString(12), contact.getCountry()
                                , c.getString(11), contact.getPostalCode(), dataIdUri);
                    } else if (mimetype.equals(Photo.CONTENT_ITEM_TYPE)) {
                        foundPhoto = true;
                        // The avatar bitmap is reloaded from AvatarLoader for the contact id and
                        // written over the existing photo row.
                        builder.updatePhoto(contact.getJid(), AvatarLoader.loadAvatarBitmap(contact.getContactId()), dataIdUri);
                    }
                }
            }
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }

        // Every kind not seen gets an insert. For example, a raw contact holding only a name and a
        // mobile phone gets inserts for home and work phones, SIP, email, photo, organization,
        // address and all three Jabber phones.
        if (!nameFound) {
            builder.addName(contact.getDisplayNameWithoutDomain(), contact.getFirstName(), contact.getMiddleName(), contact.getLastName());
        }
        if (!foundMobilePhone) {
            builder.addPhoneNumber(contact.getMobilePhone(), Phone.TYPE_MOBILE);
        }
        if (!foundHomePhone) {
            builder.addPhoneNumber(contact.getHomePhone(), Phone.TYPE_HOME);
        }
        if (!foundWorkPhone) {
            builder.addPhoneNumber(contact.getWorkPhone(), Phone.TYPE_WORK);
        }
        if (!foundSip) {
            builder.addSipAddress(contact.getSipAddress());
        }
        if (!emailFound) {
            builder.addEmail(contact.getEmail());
        }
        if (!foundPhoto) {
            builder.addPhoto(contact.getJid(), AvatarLoader.loadAvatarBitmap(contact.getContactId()));
        }
        if (!organizationFound) {
            builder.addOrganization(contact.getTitle(), contact.getCompany());
        }
        if (!addressFound) {
            builder.addPostalAddress(contact.getStreetAddress(), contact.getLocation()
                    , contact.getRegion(), contact.getCountry(), contact.getPostalCode());
        }
        if (!foundJabberMobilePhone) {
            // Unlike addContact, these Jabber phone rows are inserted with an empty label.
            builder.addJabberPhone(contact.getMobilePhone(), "", 1);
        }
        if (!foundJabberWorkPhone) {
            builder.addJabberPhone(contact.getWorkPhone(), "", 2);
        }
        if (!foundJabberHomePhone) {
            builder.addJabberPhone(contact.getHomePhone(), "", 3);
        }
    }

    public static void updatePhoto(Context context, String jid, String contactId
            , final Bitmap photo) {
        // A null bitmap or one with no width or height writes nothing.
        if (photo == null || photo.getWidth() <= 0 || photo.getHeight() <= 0) {
            return;
        }

        final ContentResolver resolver = context.getContentResolver();
        final long nativeContactId = findRawContactId(resolver, contactId);
        // 0 means no raw contact has contactId as its SOURCE_ID, so nothing is written.
        if (nativeContactId > 0) {
            boolean photoFound = false;
            ContactBatch batch = new ContactBatch(resolver);
            // Always uses Data.CONTENT_URI, even for profile-range ids.
            Uri dataUri = DataQuery.dataUri;
            Cursor c = MAMContentResolverManagement.query(resolver, dataUri, DataQuery.projection
                    , Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(nativeContactId)}
                    , null);
            // The builder is created with its force-photo flag set, so the new bitmap is written
            // even when a photo row already exists.
            RawContactBuilder builder = RawContactBuilder.forRawContact(
                    context, nativeContactId, true, batch);

            try {
                if (null != c) {
                    while (c.moveToNext()) {
                        final long id = c.getLong(0);
                        final String mimetype = c.getString(2);
                        final Uri dataIdUri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                        if (mimetype.equals(Photo.CONTENT_ITEM_TYPE)) {
                            photoFound = true;
                            builder.updatePhoto(jid, photo, dataIdUri);
                        }
                    }
                }
            } finally {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }

            if (!photoFound) {
                builder.addPhoto(jid, photo);
            }

            // Unlike updateContact, this method owns its batch and commits it right away.
            batch.execute();
        }
    }

    /**
     * Gets the <code>Uri</code> of the profile raw contact of the Jabber account.
     * The result is cached once found.
     *
     * @param context Current application context.
     * @return <code>Uri</code> for self, else null.
     */
    public static Uri getSelfUri(final Context context) {
        // The lock makes check-then-set of selfUri a single step, so concurrent callers run at
        // most one query.
        synchronized (NativeContacts.class) {
            if (selfUri == null) {
                if (context != null && context.getContentResolver() != null) {
                    ContentResolver resolver = context.getContentResolver();
                    Cursor c = null;
                    try {
                        // The profile row is searched under the account name from AccountHelper,
                        // with rows marked DELETED left out.
                        String accountName = AccountHelper.getAccountName(context);

                        if (!TextUtils.isEmpty("com.cisco.im.intune.account") && !TextUtils.isEmpty(accountName)) {
                            c = MAMContentResolverManagement.query(resolver, Profile.CONTENT_RAW_CONTACTS_URI
                                    , new String[]{RawContacts._ID, RawContacts.ACCOUNT_TYPE}
                                    , RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME
                                            + " = ? AND " + RawContacts.DELETED + "=0"
                                    , new String[]{"com.cisco.im.intune.account", accountName}
                                    , null);
                            // Only the first row is used; appending its _ID lets
                            // ContentUris.parseId recover the id later.
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                selfUri = Uri.withAppendedPath(Profile.CONTENT_RAW_CONTACTS_URI
                                        , c.getString(0));
                            } else {
                                // selfUri stays null, so the next call queries again.
                                Logger.log(Logger.LoggerModule.CONTACT, lock, "getSelfUri"
                                        , "Failed to find Profile raw contact "
                                                + "with account type = %s and account name = %s"
                                        , "com.cisco.im.intune.account", accountName);
                            }
                        }
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
            }

            return selfUri;
        }
    }

    /**
     * Reads the Jabber raw contacts of the given account.
     *
     * @param context Current application context.
     */
    public static List<ContactInfo> getDirtyContacts(final Context context
            , final Account account) {
        List<ContactInfo> result = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Selects every raw contact of the account and does not filter on DIRTY or DELETED; only
        // _ID and SOURCE_ID are read.
        Cursor c = MAMContentResolverManagement.query(resolver, SyncRawContactQuery.syncUri
                , SyncRawContactQuery.projection
                , ContactsContract.RawContacts.ACCOUNT_TYPE
                        + "='" + "com.cisco.im.intune.account" + "' AND "
                        + ContactsContract.RawContacts.ACCOUNT_NAME + "=?"
                , new String[]{account.name}, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    String jid = c.getString(1);
                    // The SOURCE_ID is passed as both of the first two arguments and the raw
                    // contact id as the third.
                    ContactInfo contact = new ContactInfo(jid, jid, id);
                    result.add(contact);
                }
            }
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
        Logger.log(Logger.LoggerModule.CONTACT, lock, "getDirtyContacts()"
                , "native jabber drity contact count: %d.", result.size());
        return result;
    }

    /**
     * Inserts, updates or deletes the given contacts in the Android contacts provider.
     *
     * @param context Current application context.
     */
    public static void updateContacts(final Context context
            , final String account, List<ContactInfo> rawContacts
            , final long groupId, long credentialId) {
        // Every call stores the resolver in the static field, and the per-contact helpers receive
        // it from here.
        resolver = context.getContentResolver();
        ContactBatch batch = new ContactBatch(resolver);
        List<ContactInfo> inserts = new ArrayList<>();
        Logger.log(Logger.LoggerModule.CONTACT, lock, "updateContacts"
                , "rawContacts count:%d", rawContacts.size());
        synchronized (NativeContacts.class) {
            for (ContactInfo contact : rawContacts) {
                String uri = contact.getUri();
                // The timestamp field carries the native raw contact id (updateSelfProfile sets it
                // that way); 0 means unknown and triggers a lookup by URI.
                long nativeContactId = contact.getTimestamp();
                // A contact with neither an id nor a URI cannot be matched, so it is skipped.
                if (0 != nativeContactId || !TextUtils.isEmpty(uri)) {
                    if (0 == nativeContactId) {
                        nativeContactId = findRawContactId(resolver, uri);
                    }
                    // Cases: not found and not selected means insert; found and selected means
                    // delete; found and not selected means a full diff with every force flag true;
                    // not found and selected writes nothing.
                    if (0 == nativeContactId) {
                        if (!contact.isSelected()) {
                            inserts.add(contact);
                            addContact(context, account, contact, groupId, true, batch);
                        }
                    } else if (contact.isSelected()) {
                        deleteContact(nativeContactId, batch);
                    } else {
                        updateContact(context, resolver, contact, true
                                , true, true, true, nativeContactId, batch);
                    }

                    // Flushing once 50 operations are pending keeps each batch bounded; the
                    // execute after the loop writes the rest.
                    if (batch.size() >= 50) {
                        batch.execute();
                    }
                }
            }
            batch.execute();
        }
    }

    /**
     * Only queues the delete of raw contact nativeContactId; the caller's execute performs it.
     */
    private static void deleteContact(long nativeContactId
            , ContactBatch batch) {
        Logger.log(Logger.LoggerModule.CONTACT, lock, "deleteContact()"
                , "delete native jabber contact: %d", nativeContactId);
        batch.add(RawContactBuilder.newDeleteBuilder(ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI
                , nativeContactId), true, true).build());
    }

    /**
     * Queues one status row attached to the contact's IM data row, with getAvatarUri() sent as the
     * status text. The timestamp field holds the raw contact id, e.g. an id at or above
     * Profile.MIN_ID routes both the data lookup and the insert to the profile URIs. When no IM
     * row exists (dataId 0), nothing is queued.
     */
    private static void updatePresence(Context context
            , final ContactInfo contact, final ContactBatch batch) {
        ContentValues values = new ContentValues();
        final ContentResolver resolver = context.getContentResolver();

        String contactUri = contact.getUri();
        String contactValue = contact.getAvatarUri();

        long dataId = findDataId(resolver, contactUri, contact.getTimestamp());
        Uri statusUri = StatusUpdates.CONTENT_URI;
        if (contact.getTimestamp() >= Profile.MIN_ID) {
            statusUri = StatusUpdates.PROFILE_CONTENT_URI;
        }
        if (dataId > 0) {
            values.put(StatusUpdates.DATA_ID, dataId);
            values.put(StatusUpdates.STATUS, contactValue);
            values.put(StatusUpdates.PROTOCOL, Im.PROTOCOL_JABBER);
            values.put(StatusUpdates.IM_ACCOUNT, contactUri);
            values.put(StatusUpdates.IM_HANDLE, contactUri);
            values.put(StatusUpdates.STATUS_RES_PACKAGE, context.getPackageName());
            // status icon drawable resource
            values.put(StatusUpdates.STATUS_ICON, R.drawable.ic_contact_status_app);
            values.put(StatusUpdates.STATUS_LABEL, R.string.app_name);
            values.put(StatusUpdates.PRESENCE, contact.getPresenceState());
            values.put(StatusUpdates.STATUS_TIMESTAMP, System.currentTimeMillis());
            // withYieldAllowed lets the provider yield its transaction between these inserts
            // during a large batch.
            batch.add(RawContactBuilder.newInsertBuilder(statusUri, true, true)
                    .withValues(values).withYieldAllowed(true).build());
        }
    }

    /**
     * Writes the presence status of the given contacts, when enabled.
     *
     * @param context Current application context.
     */
    public static void updateStatuses(final Context context
            , final List<ContactInfo> statuses) {
        if(!enabled) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();
        ContactBatch batch = new ContactBatch(resolver);

        for (ContactInfo contact : statuses) {
            updatePresence(context, contact, batch);
            // Flushes every 50 pending operations, as updateContacts does; the final execute
            // writes what is left.
            if (batch.size() >= 50) {
                batch.execute();
            }
        }
        batch.execute();
    }

    /**
     * Requires selfUri to be set. It renames the profile raw contact whose account name equals the
     * contact URI and resets its SOURCE_ID, then stores the raw id in the timestamp field.
     * updateContacts then skips the URI lookup and goes straight to a full updateContact diff,
     * after which presence is published.
     */
    private static void updateSelfProfile(ContactInfo contact, final Context context) {
        long id = ContentUris.parseId(selfUri);
        if (id >= Profile.MIN_ID) {
            ContentValues values = new ContentValues();
            final ContentResolver resolver = context.getContentResolver();
            ContactBatch batch = new ContactBatch(resolver);
            values.put(RawContacts.DISPLAY_NAME_PRIMARY, contact.getDisplayName());
            values.put(RawContacts.SOURCE_ID, contact.getUri());
            batch.add(ContentProviderOperation.newUpdate(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI)
                    .withValues(values)
                    .withSelection(RawContacts.ACCOUNT_TYPE + " = ? AND "
                            + RawContacts.ACCOUNT_NAME + " = ?", new String[]{"com.cisco.im.intune.account", contact.getUri()}).build());
            batch.execute();

            contact.setTimestamp(id);
            List<ContactInfo> selfContacts = new ArrayList<>();
            selfContacts.add(contact);
            // The contact URI serves as the account name, and -1 means no group membership.
            updateContacts(context, contact.getUri(), selfContacts
                    , -1, System.currentTimeMillis());
            updateStatuses(context, selfContacts);
        }
    }

    /**
     * getSelfUri runs first so the cache is loaded before deciding whether to create the profile
     * raw contact. selfContact is stored even when no profile row can be found or created. If
     * creation still leaves selfUri null, the profile update is skipped.
     */
    public static void updateSelfContact(ContactInfo contact, final Context context) {
        Uri uri = getSelfUri(context);
        selfContact = contact;
        if (uri == null) {
            createSelfRawContact(context, contact);
        }

        if (null != selfUri) {
            updateSelfProfile(contact, context);
        }
    }
}
