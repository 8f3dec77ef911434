// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * A group found in the directory by ContactService.SearchForDirectoryGroup.
 */
public class DirectoryGroupInfo {
    private final String groupName;

    public DirectoryGroupInfo(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
