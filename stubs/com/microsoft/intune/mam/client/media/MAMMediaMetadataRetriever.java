// Stand-in for the app-protection SDK's MediaMetadataRetriever subclass on an unmanaged device: the platform retriever unchanged.
package com.microsoft.intune.mam.client.media;

import android.media.MediaMetadataRetriever;

public class MAMMediaMetadataRetriever extends MediaMetadataRetriever {
}
