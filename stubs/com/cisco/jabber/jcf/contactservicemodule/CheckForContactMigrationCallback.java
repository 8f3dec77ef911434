// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Told once by ContactService.CheckForMigration whether the contact list needs migrating.
 */
public class CheckForContactMigrationCallback {
    public void OnMigrationChecked(boolean needsMigration) {
    }
}
