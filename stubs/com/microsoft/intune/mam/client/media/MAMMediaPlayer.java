// Stand-in for the app-protection SDK's MediaPlayer subclass on an unmanaged device: the platform MediaPlayer unchanged.
package com.microsoft.intune.mam.client.media;

import android.media.MediaPlayer;

public class MAMMediaPlayer extends MediaPlayer {
}
