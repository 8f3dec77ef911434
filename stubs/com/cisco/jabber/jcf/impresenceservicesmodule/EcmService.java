// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sharing files from a cloud drive as links. The drive account, its sharing policy and its
 * pictures are the server's: they come through ImServerSide.
 */
public class EcmService {
    private static EcmService current;

    private final List<EcmServiceObserver> observers = new ArrayList<>();
    private boolean msAuthenticated;

    public EcmService() {
        current = this;
    }

    static EcmService current() {
        return current;
    }

    public void addObserver(EcmServiceObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(EcmServiceObserver observer) {
        observers.remove(observer);
    }

    public boolean IsEcmEnabled() {
        return ImServerSide.ecmAccount() != null;
    }

    public String getEcmClientId() {
        ImServerSide.EcmAccount account = ImServerSide.ecmAccount();
        return account == null ? "" : account.clientId;
    }

    public String getEcmClientUrl() {
        ImServerSide.EcmAccount account = ImServerSide.ecmAccount();
        return account == null ? "" : account.clientUrl;
    }

    public boolean getEcmMsAuthenticationState() {
        return msAuthenticated;
    }

    /**
     * Signs in to the drive account the server knows. The drive answers later (on the main looper); without an
     * account, or when the drive refuses, the state stays signed out and the observers hear that answer.
     */
    public void EcmAuthenticate() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (ImServerSide.ecmAccount() != null && !ImServerSide.ecmSignInRefused()) {
                setAuthenticated(true);
            } else {
                msAuthenticated = false;
                for (EcmServiceObserver observer : new ArrayList<>(observers)) {
                    observer.OnEcmMsAuthenticationStateChanged();
                }
            }
        });
    }

    public void EcmLogout() {
        setAuthenticated(false);
    }

    private void setAuthenticated(boolean authenticated) {
        if (msAuthenticated != authenticated) {
            msAuthenticated = authenticated;
            for (EcmServiceObserver observer : new ArrayList<>(observers)) {
                observer.OnEcmMsAuthenticationStateChanged();
            }
        }
    }

    /** Tells the observers that the server changed the client id and url. */
    void accountChanged() {
        for (EcmServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnEcmClientIdChanged();
            observer.OnEcmClientUrlChanged();
        }
        if (ImServerSide.ecmAccount() == null) {
            setAuthenticated(false);
        }
    }

    public void GetEcmSelfInfo(EcmSelfInfoCallback callback) {
        ImServerSide.EcmAccount account = ImServerSide.ecmAccount();
        EcmSelfInfo info = (account == null || !msAuthenticated) ? null
                : new EcmSelfInfo(account.displayName, account.email, account.driveType);
        if (callback != null) {
            callback.OnEcmSelfInfoChange(info);
        }
    }

    /**
     * Reads the drive picker's result: a JSON array of items, or an object whose "value" is one;
     * each item has "id", and may have "name" and "webUrl".
     */
    public EcmFileInfoVector CreateEcmFileInfos(String data) {
        EcmFileInfoVector files = new EcmFileInfoVector();
        if (data == null || data.trim().isEmpty()) {
            return files;
        }
        SharedContentType type = contentTypeOfDrive();
        try {
            String text = data.trim();
            JSONArray items = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).optJSONArray("value");
            if (items == null) {
                return files;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || item.optString("id").isEmpty()) {
                    continue;
                }
                files.add(new EcmFileInfo(item.optString("id"), item.optString("name"), item.optString("webUrl"), type));
            }
        } catch (JSONException e) {
            return new EcmFileInfoVector();
        }
        return files;
    }

    private SharedContentType contentTypeOfDrive() {
        ImServerSide.EcmAccount account = ImServerSide.ecmAccount();
        if (account == null || account.driveType == null) {
            return SharedContentType.EcmUnknown;
        }
        switch (account.driveType) {
            case OneDrivePersonal:
                return SharedContentType.EcmOneDrivePersonal;
            case OneDriveBusiness:
                return SharedContentType.EcmOneDriveForBusiness;
            case SharepointOnline:
                return SharedContentType.EcmSharePoint;
            default:
                return SharedContentType.EcmUnknown;
        }
    }

    public void GetEcmSharingOptions(EcmFileInfoVector files, GetEcmSharingOptionsResultCallback callback) {
        EcmSharingOptions options = ImServerSide.ecmSharingOptions();
        boolean success = msAuthenticated && options != null && files != null && !files.isEmpty();
        if (callback != null) {
            callback.OnEcmSharingOptionsGot(success,
                    success ? options : new EcmSharingOptions(EcmSharingCap.Unavailable, EcmSharingCap.Unavailable, false));
        }
    }

    /** Sets the link scope of every file; it fails for a scope the drive's policy disables. */
    public void UpdateEcmLinkScope(EcmFileInfoVector files, EcmLinkScope scope, UpdateEcmLinkScopeResultCallback callback) {
        boolean success = msAuthenticated && files != null && isAllowed(scope);
        if (success) {
            for (EcmFileInfo file : files.asList()) {
                file.setLinkScope(scope);
            }
        }
        if (callback != null) {
            callback.OnEcmLinkScopeUpdated(success, files == null ? new EcmFileInfoVector() : files);
        }
    }

    private static boolean isAllowed(EcmLinkScope scope) {
        EcmSharingOptions options = ImServerSide.ecmSharingOptions();
        if (options == null || scope == null) {
            return false;
        }
        switch (scope) {
            case SharedLinkAnyoneView:
            case SharedLinkAnyoneEdit:
                return options.getAnyone() == EcmSharingCap.Enabled;
            case SharedLinkOrganisationView:
            case SharedLinkOrganisationEdit:
                return options.getOrganisation() == EcmSharingCap.Enabled;
            case DirectLinkExistingUsers:
                return options.getCanShareAbsoluteUrl();
            default:
                return false;
        }
    }

    public void DownloadEcmImage(EcmFileInfo fileInfo, DownloadEcmImageResultCallback callback) {
        if (fileInfo == null) {
            return;
        }
        Image image = msAuthenticated ? ImServerSide.ecmImage(fileInfo.getItemId()) : null;
        if (callback != null) {
            callback.OnEcmImageDownloaded(image != null, fileInfo, image);
        }
    }
}
