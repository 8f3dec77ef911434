/*
 * Adds a directory group to the contact list and reports the outcome to listeners registered on
 * notifier. addDirectoryGroup records the pending name, arms a 15 second timeout, notifies start
 * and asks the contact service to add the group. Success is seen when a directory group with that
 * name shows up in a contact group change. Failure is seen when the system service reports one of
 * the mapped contact service codes, or when the timeout fires. registerObservers must run before
 * adding, or only the timeout can end the add. One add may be pending at a time, tracked by
 * pendingGroupName.
 */
package com.cisco.jabber.service.contact.delegate;

import android.database.Observable;
import android.os.Handler;
import android.text.TextUtils;

import com.cisco.jabber.jcf.contactservicemodule.ContactGroup;
import com.cisco.jabber.jcf.contactservicemodule.ContactGroupVector;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.ContactServiceEventCodes;
import com.cisco.jabber.jcf.contactservicemodule.ContactServiceIds;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEvent;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEventVector;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;
import com.cisco.jabber.jcf.systemservicemodule.SystemServiceObserver;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.jcf.contactservicemodule.ContactServiceObserver;

public class AdAddDelegate {
    public interface AddDirectoryListener {
        void onStart();

        void onSuccess();

        void onFailure(FailReason reason);
    }

    /**
     * NOT_EXIST reports AddDirectoryGroupFailed, and SERVER_DISCONNECTED covers the directory
     * health errors as well as the timeout.
     */
    public enum FailReason {
        NOT_EXIST, ALREADY_EXIST, LIMIT_EXCEEDED, SERVER_DISCONNECTED
    }

    /**
     * Sends each outcome to every registered AddDirectoryListener; only start is public, so
     * success and failure can be raised only from the enclosing class.
     */
    public static class DirectoryGroupNotifier extends Observable<AddDirectoryListener> {
        public void notifyStart() {
            for (AddDirectoryListener observer : mObservers) {
                observer.onStart();
            }
        }

        private void notifySuccess() {
            for (AddDirectoryListener observer : mObservers) {
                observer.onSuccess();
            }
        }

        private void notifyFailed(FailReason reason) {
            for (AddDirectoryListener observer : mObservers) {
                observer.onFailure(reason);
            }
        }
    }

    private final Handler handler;
    private final ContactService contactService;
    private final SystemService systemService;
    public final DirectoryGroupNotifier notifier;
    /**
     * Name of the add in progress, or null when none is pending; success, failure and timeout all
     * clear it.
     */
    private String pendingGroupName;

    public AdAddDelegate() {
        handler = new Handler();
        notifier = new DirectoryGroupNotifier();
        contactService = SFHelper.getContactService();
        systemService = SFHelper.getSystemService();
    }

    /**
     * Clearing the pending name lets the next addDirectoryGroup call through.
     */
    private void notifyFailure(FailReason reason) {
        notifier.notifyFailed(reason);
        pendingGroupName = null;
    }

    private final ContactServiceObserver groupListener = new ContactServiceObserver() {
        @Override
        public void OnContactGroupsChanged(ContactGroupVector contactGroupList, ContactGroupVector changedContactGroupList) {
            if (null != contactGroupList) {
                int size = (int) contactGroupList.size();
                for (int i = 0; i < size; ++i) {
                    ContactGroup group = contactGroupList.get(i);
                    if (null != group) {
                        // Matches by name among directory groups only; with no add pending the
                        // name is null, so no named group matches.
                        if (group.getIsDirectoryGroup() && TextUtils.equals(pendingGroupName, group.getName())) {
                            Logger.log(Logger.LoggerModule.CONTACT, AdAddDelegate.this, "success", null);
                            // The timeout is cancelled first so it cannot report a failure after
                            // this success.
                            handler.removeCallbacks(timeoutTask);
                            notifier.notifySuccess();
                            pendingGroupName = null;
                            return;
                        }
                    }
                }
            }
        }
    };

    private final SystemServiceObserver serviceListener = new SystemServiceObserver() {
        @Override
        public void OnServiceEventsChanged(ServiceEventVector serviceEventList, ServiceEventVector newEvents) {
            if (null != newEvents) {
                int size = (int) newEvents.size();
                for (int i = 0; i < size; ++i) {
                    ServiceEvent event = newEvents.get(i);
                    try {
                        // Only events from the contact service count; the first mapped failure
                        // code in the batch ends the loop.
                        if (ContactServiceIds.swigToEnum((int) event.getServiceId()) == ContactServiceIds.ContactService) {
                            FailReason failReason = null;
                            ContactServiceEventCodes eventCode = ContactServiceEventCodes.swigToEnum((int) event.getCode());
                            if (eventCode == ContactServiceEventCodes.DirectoryGroupLimitExceeded) {
                                failReason = FailReason.LIMIT_EXCEEDED;
                            } else if (eventCode == ContactServiceEventCodes.DirectoryGroupAlreadyExist) {
                                failReason = FailReason.ALREADY_EXIST;
                            } else if (eventCode == ContactServiceEventCodes.AddDirectoryGroupFailed) {
                                failReason = FailReason.NOT_EXIST;
                            } else if (eventCode == ContactServiceEventCodes.DirectoryHealthEnum_Error ||
                                    eventCode == ContactServiceEventCodes.DirectoryHealthEnum_InvalidCredentials ||
                                    eventCode == ContactServiceEventCodes.DirectoryHealthEnum_Timeout ||
                                    eventCode == ContactServiceEventCodes.DirectoryHealthEnum_ConnectionRefused ||
                                    eventCode == ContactServiceEventCodes.DirectoryHealthEnum_CannotContactTheServer ||
                                    eventCode == ContactServiceEventCodes.DirectoryHealthEnum_GeneralFipsError) {
                                failReason = FailReason.SERVER_DISCONNECTED;
                            }
                            if (null != failReason) {
                                Logger.log(Logger.LoggerModule.CONTACT, AdAddDelegate.this, "failure", "code = %s", eventCode);
                                handler.removeCallbacks(timeoutTask);
                                notifyFailure(failReason);
                                return;
                            }
                        }
                    } catch (IllegalArgumentException ignored) {
                        // swigToEnum throws IllegalArgumentException for an id or code it does not
                        // know; that event is logged and skipped, and the loop goes on.
                        Logger.log(Logger.LoggerModule.CONTACT, AdAddDelegate.this, "ignore", null);
                    }
                }
            }
        }
    };

    /**
     * Runs 15 seconds after the request unless one of the observers cancelled it, and reports the
     * add as SERVER_DISCONNECTED.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log(Logger.LoggerModule.CONTACT, AdAddDelegate.this, "failure", "timeout");
            notifyFailure(FailReason.SERVER_DISCONNECTED);
        }
    };

    /**
     * Throws IllegalStateException while an earlier add is pending. An empty or null name does
     * nothing at all, not even a start notification.
     */
    public void addDirectoryGroup(String groupName) {
        if (!TextUtils.isEmpty(pendingGroupName)) {
            throw new IllegalStateException("Can not add new directory group before last add operation has been finished!");
        }

        if (!TextUtils.isEmpty(groupName)) {
            Logger.log(Logger.LoggerModule.CONTACT, this, "start", "groupName = %s", groupName);
            pendingGroupName = groupName;
            // Start is told and the timeout set before the request, which may be answered at once.
            handler.postDelayed(timeoutTask, 15000L);
            notifier.notifyStart();
            contactService.AddDirectoryGroup(groupName, "");
        }
    }

    public void registerObservers() {
        contactService.addObserver(groupListener);
        systemService.addObserver(serviceListener);
    }
}
