/*
 * Loads the call-waiting, mute, unmute and DTMF tones and several other sounds into a SoundPool on
 * an IO coroutine, storing each returned sound ID in the given SparseIntArray. loadToneResource
 * returns before loading finishes, so callers that read the array early may find keys missing.
 */
package com.cisco.jabber.service.audio

import android.media.SoundPool
import android.util.SparseIntArray

import app.startup.DynamicUIUtil
import com.cisco.im.intune.R

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

object PreLoadToneTask {

    @JvmStatic
    fun loadToneResource(mSoundArray: SparseIntArray, mSoundPool: SoundPool) {
        // The work runs on Dispatchers.IO rather than the main thread, even though the scope is
        // MainScope.
        MainScope().launch(Dispatchers.IO) {
            // keyed by tone id
            with(DynamicUIUtil.getAppContext()) {
                mSoundArray.put(0, mSoundPool.load(this, R.raw.call_waiting, 1))
                mSoundArray.put(1, mSoundPool.load(this, R.raw.mute_sound, 1))
                mSoundArray.put(2, mSoundPool.load(this, R.raw.unmute_sound, 1))

                // Digit d from 1 to 9 is keyed d + 2, so dtmf5 sits at 7, and digit 0 takes 12,
                // the slot after dtmf9.
                mSoundArray.put(12, mSoundPool.load(this, R.raw.dtmf0, 1))
                mSoundArray.put(3, mSoundPool.load(this, R.raw.dtmf1, 1))
                mSoundArray.put(4, mSoundPool.load(this, R.raw.dtmf2, 1))
                mSoundArray.put(5, mSoundPool.load(this, R.raw.dtmf3, 1))
                mSoundArray.put(6, mSoundPool.load(this, R.raw.dtmf4, 1))
                mSoundArray.put(7, mSoundPool.load(this, R.raw.dtmf5, 1))
                mSoundArray.put(8, mSoundPool.load(this, R.raw.dtmf6, 1))
                mSoundArray.put(9, mSoundPool.load(this, R.raw.dtmf7, 1))
                mSoundArray.put(10, mSoundPool.load(this, R.raw.dtmf8, 1))
                mSoundArray.put(11, mSoundPool.load(this, R.raw.dtmf9, 1))

                // Star and pound take keys 13 and 14; keys 15 to 20 hold the call-park ringtone,
                // the received-message sound and four other sounds.
                mSoundArray.put(13, mSoundPool.load(this, R.raw.dtmfstar, 1))
                mSoundArray.put(14, mSoundPool.load(this, R.raw.dtmfpound, 1))
                mSoundArray.put(15, mSoundPool.load(this, R.raw.callpark_ringtone, 1))
                mSoundArray.put(16, mSoundPool.load(this, R.raw.received_message, 1))
                mSoundArray.put(17, mSoundPool.load(this, R.raw.calculation, 1))
                mSoundArray.put(18, mSoundPool.load(this, R.raw.classic, 1))
                mSoundArray.put(19, mSoundPool.load(this, R.raw.evolve, 1))
                mSoundArray.put(20, mSoundPool.load(this, R.raw.vibes, 1))
            }
        }
    }
}
