package app.ads.identifier;

import android.os.IInterface;

import com.microsoft.intune.mam.client.os.MAMBinder;

/**
 * Base binder for remote interface stubs.
 */
public class RemoteInterfaceBase extends MAMBinder implements IInterface {
}
