/*
 * Queues contacts-provider operations for one raw contact into a shared ContactBatch; nothing
 * reaches the provider until the batch's execute runs. One constructor queues the insert of a new
 * read-only raw contact, and later data rows refer to it by its index in the batch. Another
 * constructor targets an existing raw contact by id. The add methods insert data rows, and the
 * update methods compare a shown value with a new one and queue an update or delete only on
 * change. A single ContentValues is reused throughout, and every method returns this so calls can
 * be chained.
 */
package contact.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

public class RawContactBuilder {
    /**
     * When true, every uri this builder uses gets the caller-is-sync-adapter query parameter.
     */
    private final boolean isSyncAdapter;
    private final ContactBatch batch;
    /**
     * Scratch values shared by every method. Each method that writes values clears them first, so
     * leftovers from an earlier call do not reach a new operation.
     */
    private final ContentValues values = new ContentValues();
    /**
     * Stays true until this builder queues its first data insert, update or delete, so only that
     * operation is marked as a yield point. The raw contact insert in the constructor passes true
     * directly and leaves this flag unchanged.
     */
    private boolean yieldAllowed = true;
    /**
     * Index of the raw contact insert within the batch, read before that insert is added. With 3
     * operations already queued it is 3, which is the insert's own position.
     */
    private int backReferenceIndex;
    private long rawContactId;
    /**
     * True for a new raw contact, whose RAW_CONTACT_ID comes from the insert's result; false for
     * an existing one, whose RAW_CONTACT_ID is taken from rawContactId.
     */
    private boolean useBackReference;

    public RawContactBuilder(boolean isSyncAdapter, ContactBatch batch) {
        this.isSyncAdapter = isSyncAdapter;
        this.batch = batch;
    }

    /**
     * The batch must not be executed between this call and the data rows added through this
     * builder. execute clears the queue, and the stored index would then point at another
     * operation or at none.
     */
    public RawContactBuilder(String contactId, String account, boolean isSyncAdapter, ContactBatch batch) {
        this(isSyncAdapter, batch);

        backReferenceIndex = batch.size();
        useBackReference = true;

        values.put(ContactsContract.RawContacts.SOURCE_ID, contactId);
        if (account != null) {
            // The account type is fixed, and both account columns are set only when an account
            // name is given; with null, the raw contact is inserted without account columns.
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.cisco.im.intune.account");
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, account);
        }

        values.put(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, 1);
        // values is not cleared after this insert, but every later add method clears it before
        // use.
        ContentProviderOperation.Builder builder = newInsertBuilder(ContactsContract.RawContacts.CONTENT_URI, isSyncAdapter, true).withValues(values);
        batch.add(builder.build());
    }

    public RawContactBuilder(long rawContactId, boolean isSyncAdapter, ContactBatch batch) {
        this(isSyncAdapter, batch);
        useBackReference = false;
        this.rawContactId = rawContactId;
    }

    private static Uri appendSyncAdapterParam(Uri uri, boolean isSyncAdapter) {
        // Appends CALLER_IS_SYNCADAPTER=true, which tells the provider the write comes from a sync
        // adapter; when the flag is false the uri is returned unchanged.
        return isSyncAdapter ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }

    /**
     * Queues a delete of the row at uri; it neither reads nor clears values.
     */
    private void addDelete(Uri uri) {
        ContentProviderOperation.Builder builder = newDeleteBuilder(uri, isSyncAdapter, yieldAllowed);
        yieldAllowed = false;
        batch.add(builder.build());
    }

    /**
     * The link to the owning raw contact is added last. For an existing contact, RAW_CONTACT_ID
     * goes into values. For a new one, withValueBackReference makes the provider fill in the id
     * returned by the operation at backReferenceIndex when the batch is applied.
     */
    private void insertDataRow() {
        if (!useBackReference) {
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        }

        ContentProviderOperation.Builder builder = newInsertBuilder(ContactsContract.Data.CONTENT_URI, isSyncAdapter, yieldAllowed);
        builder.withValues(values);
        if (useBackReference) {
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReferenceIndex);
        }
        yieldAllowed = false;
        batch.add(builder.build());
    }

    /**
     * Copies the current values into an update of the row at uri, so callers must fill values just
     * before calling.
     */
    private void addUpdate(Uri uri) {
        ContentProviderOperation.Builder builder = newUpdateBuilder(uri, isSyncAdapter, yieldAllowed).withValues(values);
        yieldAllowed = false;
        batch.add(builder.build());
    }

    public static RawContactBuilder createRawContact(Context context, String contactId, String account, boolean isSyncAdapter, ContactBatch batch) {
        return new RawContactBuilder(contactId, account, isSyncAdapter, batch);
    }

    /**
     * These public builders apply the sync-adapter parameter and the yield flag; the instance
     * methods build every operation through them.
     */
    public static ContentProviderOperation.Builder newDeleteBuilder(Uri contentUri, boolean isSyncAdapter, boolean yieldAllowed) {
        return ContentProviderOperation.newDelete(appendSyncAdapterParam(contentUri, isSyncAdapter)).withYieldAllowed(yieldAllowed);
    }

    public static ContentProviderOperation.Builder newInsertBuilder(Uri uri, boolean isSyncAdapter, boolean yieldAllowed) {
        return ContentProviderOperation.newInsert(appendSyncAdapterParam(uri, isSyncAdapter)).withYieldAllowed(yieldAllowed);
    }

    public static ContentProviderOperation.Builder newUpdateBuilder(Uri uri, boolean isSyncAdapter, boolean yieldAllowed) {
        return ContentProviderOperation.newUpdate(appendSyncAdapterParam(uri, isSyncAdapter)).withYieldAllowed(yieldAllowed);
    }

    public static RawContactBuilder forRawContact(Context context, long rawContactId, boolean isSyncAdapter, ContactBatch batch) {
        return new RawContactBuilder(rawContactId, isSyncAdapter, batch);
    }

    /**
     * Nothing is queued when the new number equals the shown one, and two nulls count as equal. A
     * null or empty new number deletes the row at dataUri. Any other number rewrites only NUMBER
     * and leaves the phone type as it was. Example: shown "123" and new "" queue a delete.
     */
    public RawContactBuilder updatePhoneValue(String uiValue, String newValue, Uri dataUri) {
        if (!TextUtils.equals(newValue, uiValue)) {
            if (TextUtils.isEmpty(newValue)) {
                this.addDelete(dataUri);
            } else {
                values.clear();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, newValue);
                addUpdate(dataUri);
            }
        }

        return this;
    }

    /**
     * Each non-empty part adds its column plus MIMETYPE; putting MIMETYPE again just overwrites
     * it. All given parts therefore share one row. Example: city and country alone give CITY,
     * COUNTRY and MIMETYPE. If every part is empty, values stays empty and no row is inserted.
     */
    public RawContactBuilder addPostalAddress(String streetAddress, String city, String state, String country, String postalCode) {
        values.clear();
        if (!TextUtils.isEmpty(streetAddress)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, streetAddress);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(city)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(state)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(country)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(postalCode)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalCode);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (values.size() > 0) {
            insertDataRow();
        }

        return this;
    }

    /**
     * Encodes the bitmap as PNG and stores the bytes as a Photo row. The quality value 100 has no
     * effect, since PNG is lossless. A null bitmap inserts nothing.
     */
    public RawContactBuilder addPhoto(String name, Bitmap photoBitmap) {
        values.clear();
        if (photoBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] photoRaw = baos.toByteArray();
            if (photoRaw != null) {
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoRaw);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

                insertDataRow();
            }
        }

        return this;
    }

    public RawContactBuilder addEmail(String email) {
        values.clear();
        if (!TextUtils.isEmpty(email)) {
            values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
            // Every email row is typed as a work address, whatever the source.
            values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

            insertDataRow();
        }

        return this;
    }

    /**
     * groupId is not checked, so every call inserts a membership row.
     */
    public RawContactBuilder addGroupMembership(long groupId) {
        values.clear();
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

        insertDataRow();
        return this;
    }

    public RawContactBuilder addIm(String address) {
        values.clear();
        if (!TextUtils.isEmpty(address)) {
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Im.DATA, address);
            // The protocol is fixed to PROTOCOL_JABBER for every address.
            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);

            insertDataRow();
        }

        return this;
    }

    /**
     * Writes a custom mime-type row through the generic data1 to data3 columns. data1 holds the
     * type, data2 the label followed directly by the number, and data3 the number alone. Example:
     * label "Work " and number "555" give data2 "Work 555"; a null label gives "null555" through
     * string concatenation.
     */
    public RawContactBuilder addJabberPhone(String phoneNo, String label, int type) {
        values.clear();
        if (!TextUtils.isEmpty(phoneNo)) {
            values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.cisco.jabber.phone");
            values.put("data1", type);
            values.put("data2", label + phoneNo);
            values.put("data3", phoneNo);

            this.insertDataRow();
        }

        return this;
    }

    /**
     * MIMETYPE is added only after the size check, so a call with all four name parts empty
     * inserts nothing. Otherwise the row holds just the non-empty parts.
     */
    public RawContactBuilder addName(String displayName, String givenName, String middleName, String familyName) {
        values.clear();
        if (!TextUtils.isEmpty(displayName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        }

        if (!TextUtils.isEmpty(givenName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
        }

        if (!TextUtils.isEmpty(middleName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
        }

        if (!TextUtils.isEmpty(familyName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
        }

        if (values.size() > 0) {
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

            insertDataRow();
        }

        return this;
    }

    /**
     * Follows the pattern of addName: a row is inserted only when title or company is non-empty.
     */
    public RawContactBuilder addOrganization(String title, String company) {
        values.clear();
        if (!TextUtils.isEmpty(title)) {
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
        }

        if (!TextUtils.isEmpty(company)) {
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
        }

        if (values.size() > 0) {
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            insertDataRow();
        }

        return this;
    }

    /**
     * type is stored as given and is not checked against the Phone type constants.
     */
    public RawContactBuilder addPhoneNumber(String number, int type) {
        values.clear();
        if (!TextUtils.isEmpty(number)) {
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

            insertDataRow();
        }

        return this;
    }

    public RawContactBuilder addSipAddress(String sipAddress) {
        values.clear();
        if (!TextUtils.isEmpty(sipAddress)) {
            values.put(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sipAddress);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);

            insertDataRow();
        }

        return this;
    }

    /**
     * A changed part is written even when its new value is null or empty, so clearing a field at
     * the source clears that column; unchanged parts are left out. Example: shown city "A" and new
     * city "" give CITY "" plus MIMETYPE. When nothing differs, nothing is queued.
     */
    public RawContactBuilder updatePostalAddress(String uiStreetAddress, String streetAddress, String uiCity, String city, String uiState, String state, String uiCountry, String country, String uiPostalCode, String postalCode, Uri dataUri) {
        values.clear();
        if (!TextUtils.equals(uiStreetAddress, streetAddress)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, streetAddress);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.equals(uiCity, city)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.equals(uiState, state)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.equals(uiCountry, country)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.equals(uiPostalCode, postalCode)) {
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalCode);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        }

        if (values.size() > 0) {
            addUpdate(dataUri);
        }

        return this;
    }

    /**
     * There is no comparison with the shown photo. Every non-null bitmap queues an update of the
     * row at dataUri with freshly encoded PNG bytes, and a null bitmap queues nothing.
     */
    public RawContactBuilder updatePhoto(String uiPhoto, Bitmap photoBitmap, Uri dataUri) {
        values.clear();
        if (photoBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] photoRaw = baos.toByteArray();
            if (photoRaw != null) {
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoRaw);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                addUpdate(dataUri);
            }
        }

        return this;
    }

    /**
     * Rewrites only the StructuredName.DISPLAY_NAME column key of the row at dataUri, and only
     * when value differs from uiValue.
     */
    public RawContactBuilder updateDataValue(String value, String uiValue, Uri dataUri) {
        if (!TextUtils.equals(uiValue, value)) {
            values.clear();
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, value);
            addUpdate(dataUri);
        }

        return this;
    }

    /**
     * Queues an update when the name without a domain differs from the name with one, or when the
     * shown name is not accountName followed by displayName. The update stores displayName as
     * FAMILY_NAME and the prefixed form as GIVEN_NAME. Example: displayName "a" with
     * displayNameWithDomain "a@b" passes the first test even when the shown name already matches.
     */
    public RawContactBuilder updateDisplayName(String displayNameWithDomain, String uiDisplayName, String displayName, Uri dataUri, String accountName) {
        if (!TextUtils.equals(displayName, displayNameWithDomain) || !TextUtils.equals(uiDisplayName, accountName + displayName)) {
            values.clear();
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, displayName);
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, accountName + displayName);
            this.addUpdate(dataUri);
        }

        return this;
    }

    /**
     * A part is written only if it changed and its new value is non-empty, so a name part removed
     * at the source stays in the row. When no part qualifies, nothing is queued.
     */
    public RawContactBuilder updateName(Uri dataUri, String uiDisplayName, String displayName, String uiGivenName, String givenName, String uiMiddleName, String middleName, String uiFamilyName, String familyName) {
        values.clear();
        if (!TextUtils.equals(uiDisplayName, displayName) && !TextUtils.isEmpty(displayName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        }

        if (!TextUtils.equals(uiGivenName, givenName) && !TextUtils.isEmpty(givenName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
        }

        if (!TextUtils.equals(uiMiddleName, middleName) && !TextUtils.isEmpty(middleName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
        }

        if (!TextUtils.equals(uiFamilyName, familyName) && !TextUtils.isEmpty(familyName)) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
        }

        if (values.size() > 0) {
            addUpdate(dataUri);
        }

        return this;
    }

    /**
     * Applies the rule of updateName with the two tests in the other order: title or company is
     * written only when it is non-empty and changed.
     */
    public RawContactBuilder updateOrganization(String uiTitle, String title, String uiCompany, String company, Uri dataUri) {
        values.clear();
        if (!TextUtils.isEmpty(title) && !TextUtils.equals(uiTitle, title)) {
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
        }

        if (!TextUtils.isEmpty(company) && !TextUtils.equals(uiCompany, company)) {
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
        }

        if (values.size() > 0) {
            addUpdate(dataUri);
        }

        return this;
    }

    /**
     * Makes the same decision as updatePhoneValue: equal values do nothing, an empty new value
     * deletes the row, and anything else rewrites NUMBER.
     */
    public RawContactBuilder updatePhoneValueOrDelete(String uiValue, String value, Uri dataUri) {
        if (!TextUtils.equals(uiValue, value)) {
            if (TextUtils.isEmpty(value)) {
                addDelete(dataUri);
            } else {
                values.clear();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, value);
                addUpdate(dataUri);
            }
        }

        return this;
    }
}
