package com.cisco.jabber.service.contact.delegate

import android.database.Observable
import com.cisco.jabber.utils.Logger

/**
 * Notifies the UI of the result of an add contact request: [DelegateCallback.onSuccess] when it
 * succeeds, [DelegateCallback.onFailure] when it fails and [DelegateCallback.onCancelled] when it
 * times out.
 */
class AddContactObservable : Observable<DelegateCallback>() {

    /**
     * Every registered observer receives the same failMessage.
     */
    fun notifyFailure(failMessage: String) {
        Logger.info(Logger.LoggerModule.CONTACT, "AddContactObservable", "notifyFailure", "add contact failure, notify all observers")
        for (observer in mObservers) {
            observer.onFailure(failMessage)
        }
    }

    fun notifySuccess() {
        Logger.info(Logger.LoggerModule.CONTACT, "AddContactObservable", "notifySuccess", "add contact success, notify all observers")
        for (observer in mObservers) {
            observer.onSuccess()
        }
    }

    /**
     * A timeout reaches observers as onCancelled, since the callback has no separate timeout
     * method.
     */
    fun notifyTimeout() {
        Logger.info(Logger.LoggerModule.CONTACT, "AddContactObservable", "notifyTimeout", "add contact timeout, notify all observers")
        for (observer in mObservers) {
            observer.onCancelled()
        }
    }
}
