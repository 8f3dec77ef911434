/*
 * Finds device contacts whose email address or name starts with a typed prefix and returns them as
 * Contact objects. runPredictiveSearchQuery escapes the prefix and runs the email query first. It
 * runs the name query only for the slots still free, and both queries gather contact ids in the
 * shared contactResultsIdList set. Each id is then built into a Contact, which is kept only if it
 * has a phone number. Query and build failures are printed and swallowed.
 */
package com.cisco.jabber.csf.addressbook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import androidx.annotation.Keep;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.PermissionUtils;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Keep
public class PredictiveSearchQueryHandler
{
    private final Context context;
    /**
     * Holds the contact ids from both queries in one search. Because it is a set, a contact
     * matched several times counts once. Only the first constructor assigns it, and
     * runPredictiveSearchQuery reassigns it before use anyway.
     */
    private Set<String> contactResultsIdList;

    public PredictiveSearchQueryHandler(Context c, String param)
    {
        context = c;
        contactResultsIdList = new HashSet<>();
    }

    public PredictiveSearchQueryHandler()
    {
        this.context = JabberApplication.getApplication();
    }

    private synchronized void findEmailMatches(String searchString, final int limit)
    {
        Cursor result = null;
        String searchQuery;

        ContentResolver cr = context.getContentResolver();

        // The trailing % turns the escaped text into a prefix match: "jo" becomes "jo%", which
        // matches "johnny" but not "majo".
        searchQuery = searchString +'%';
        Uri limitUri = Email.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", String.valueOf(limit)).build();

        // Associative search for email
        String emailIdFilter = Email.ADDRESS + " LIKE ? ESCAPE '\\' AND " + RawContacts.ACCOUNT_TYPE + " <> ?";
        String IntuneIdFilter = "com.cisco.im.intune.account";

        // Only CONTACT_ID is read. The second bound value excludes rows whose raw-contact account
        // type equals IntuneIdFilter. A null cursor leaves the set unchanged.
        result = MAMContentResolverManagement.query(cr, limitUri, new String[]{Email.CONTACT_ID}, emailIdFilter, new String[]{searchQuery, IntuneIdFilter}, null);
        try
        {
            if (result != null)
            {
                while (result.moveToNext())
                {
                    int columnIndex = result.getColumnIndex(Email.CONTACT_ID);
                    String name = result.getString(columnIndex);

                    contactResultsIdList.add(name);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if ((result != null) && (!result.isClosed()))
            {
                result.close();
            }
        }
    }

    private synchronized void findNameMatches(String searchString, final int limit)
    {
        Cursor result = null;
        String searchQuery;

        ContentResolver cr = context.getContentResolver();

        searchQuery = searchString + '%';
        Uri limitedUri = Data.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", String.valueOf(limit)).build();

        // Associative search for display, family, given and middle name.
        String selection = Data.MIMETYPE + '=' + "'" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "'" + " AND (" + CommonDataKinds.StructuredName.DISPLAY_NAME + " LIKE ? ESCAPE '\\' "
                + " OR " + CommonDataKinds.StructuredName.FAMILY_NAME + " LIKE ? ESCAPE '\\' "
                + " OR " + CommonDataKinds.StructuredName.GIVEN_NAME + " LIKE ? ESCAPE '\\' "
                + " OR " + CommonDataKinds.StructuredName.MIDDLE_NAME + " LIKE ? ESCAPE '\\' "
                + ") AND " + RawContacts.ACCOUNT_TYPE + " <> ?";
        String IntuneIdFilter = "com.cisco.im.intune.account";
        // The same pattern is bound four times, so a prefix match on the display, family, given or
        // middle name selects the contact. The MIMETYPE test keeps only structured-name rows.
        result = MAMContentResolverManagement.query(cr, limitedUri, new String[]{Data.CONTACT_ID}, selection, new String[]{searchQuery, searchQuery, searchQuery, searchQuery, IntuneIdFilter}, null);
        try
        {
            if (result != null)
            {
                while (result.moveToNext())
                {
                    String name = result.getString(result.getColumnIndex(Data.CONTACT_ID));
                    contactResultsIdList.add(name);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if ((result != null) && (!result.isClosed()))
            {
                result.close();
            }
        }
    }

    /**
     * Makes %, _ and backslash match literally under the queries' ESCAPE '\' clause. Backslash is
     * doubled first, otherwise the escapes added next would be doubled too; for example, "a_b%"
     * becomes "a\_b\%".
     */
    private String formatSQLLikeParam(String value)
    {
        return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Returns true only when the contacts permission is granted and local address book search is
     * enabled in config. Because && short-circuits, the config is never read without the
     * permission.
     */
    public static boolean isLocalContactSearchEnanle()
    {
        return PermissionUtils
                .hasPermissions(JabberApplication.getApplication(), PermissionUtils.contactsPermissions)
                && JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isLocalAddressBookSearchEnabled();
    }

    public synchronized Contact[] runPredictiveSearchQuery(String prefix, final int limit)
    {
        contactResultsIdList = new HashSet<String>(); // Cleanup.
        String searchString = formatSQLLikeParam(prefix);
        findEmailMatches(searchString, limit);
        // Name matches fill only what the email query left. With limit 10 and 4 email ids, the
        // name query is capped at 6, so there are at most 10 ids; ids found by both queries
        // collapse, leaving fewer. A full email result skips the name query.
        if (contactResultsIdList.size() < limit) {
            findNameMatches(searchString, limit - contactResultsIdList.size());
        }
        List<Contact> resultList = new ArrayList<Contact>();

        try
        {
            String[] uriStrings = new String[contactResultsIdList.size()];

            uriStrings = contactResultsIdList.toArray(uriStrings);

            if (uriStrings.length > 0)
            {
                for (int x = 0; x < uriStrings.length; x++) {
                    // Contacts without a phone number are dropped, so the result can be shorter
                    // than the id list. An exception ends the loop and returns the contacts built
                    // so far.
                    Contact c = new ContactDetailsBuilder(context, uriStrings[x]).getContactObject();
                    //This will check there should be some valid number added to the contact
                    if(!c.isPhoneNumberEmpty()){
                        resultList.add(c);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return resultList.toArray(new Contact[resultList.size()]);
    }
}
