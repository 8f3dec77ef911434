/*
 * Three methods, one for each outcome, that the owner of that dialog implements.
 */
package com.cisco.jabber.signin.ui;

/**
 * Follows the sign-in dialog that waits for the buddy list: ready, cancelled by the user, or
 * dismissed.
 */
public interface DialogCallback {
    void onReady();

    void onCancel();

    void onDismiss();
}
