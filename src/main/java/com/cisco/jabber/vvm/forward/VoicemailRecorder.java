/*
 * Records 16-bit mono PCM at 44.1 kHz from the microphone into a raw cache file on a background
 * thread, then wraps it in a WAV header in a second cache file. Callers share one instance from
 * getInstance. startRecording opens the AudioRecord and starts the worker; stopRecording clears
 * the volatile recording flag and releases the recorder, which ends the worker's loop so it can
 * build the WAV. Progress goes out on the default EventBus as an AmplitudeEvent per chunk and as
 * RecordingStateEvent codes. Both files have fixed names, so each new recording first deletes the
 * previous pair.
 */
package com.cisco.jabber.vvm.forward;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.media.MAMMediaMetadataRetriever;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
* Used to record vocal message and compile a Wav File.
*/

public final class VoicemailRecorder {
    /**
     * Fixed cache-dir paths set once in the constructor: raw holds the captured PCM, and wav holds
     * the converted file that getFile returns.
     */
    private String rawPath;
    private String wavPath;
    /**
     * Byte size used for the AudioRecord buffer and for each read and copy chunk. startRecording
     * replaces an error result from getMinBufferSize with 88200, one second of audio.
     */
    public int bufferSize;
    private static volatile VoicemailRecorder instance = null;
    /**
     * Volatile so the worker thread sees stopRecording clear it and leaves its read loop.
     */
    private volatile boolean recording;
    private AudioRecord audioRecord = null;

    private VoicemailRecorder(){
        // Minimum buffer for the same 44.1 kHz mono 16-bit format used in startRecording. The call
        // can return a negative error code, which startRecording checks rather than this
        // constructor.
        bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        File rawFile = new File(JabberApplication.getApplication().getCacheDir(), "vm_record.raw");
        File wavFile = new File(JabberApplication.getApplication().getCacheDir(), "vm_record.wav");
        rawPath = rawFile.getAbsolutePath();
        wavPath = wavFile.getAbsolutePath();
    }

    /**
     * Wave header information
     *
     * @throws IOException
     */
    private void writeWavHeader(FileOutputStream fileOutputStream, long rawFileSize, long totalSize,
                                        long sampleRate, int channels, long byteRate) throws IOException {
        // Builds the 44-byte RIFF/WAVE header with every multi-byte field little-endian. Block
        // align 2 and 16 bits per sample are fixed, so the header matches mono 16-bit input only.
        // For one second of audio, rawFileSize 88200 gives data-size bytes 0x88 0x58 0x01 0x00,
        // and totalSize is 88236.
        final byte[] waveHeader = new byte[] {
                'R', 'I', 'F', 'F',
                (byte) (totalSize & 0xFF), (byte) ((totalSize >> 8) & 0xFF), (byte) ((totalSize >> 16) & 0xFF), (byte) ((totalSize >> 24) & 0xFF),
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                1, 0,
                (byte) channels, 0,
                (byte) (sampleRate & 0xFF), (byte) ((sampleRate >> 8) & 0xFF), (byte) ((sampleRate >> 16) & 0xFF), (byte) ((sampleRate >> 24) & 0xFF),
                (byte) (byteRate & 0xFF), (byte) ((byteRate >> 8) & 0xFF), (byte) ((byteRate >> 16) & 0xFF), (byte) ((byteRate >> 24) & 0xFF),
                2, 0,
                16, 0,
                'd', 'a', 't', 'a',
                (byte) (rawFileSize & 0xFF), (byte) ((rawFileSize >> 8) & 0xFF), (byte) ((rawFileSize >> 16) & 0xFF), (byte) ((rawFileSize >> 24) & 0xFF)
        };
        fileOutputStream.write(waveHeader, 0, waveHeader.length);
    }

    /**
     * Posted once per chunk the worker writes, carrying the level computed by publishAmplitude.
     */
    public static class AmplitudeEvent
    {
        public int amplitude;

        public AmplitudeEvent(int amplitude)
        {
            this.amplitude = amplitude;
        }
    }

    /**
     * Carries the state codes listed on startRecording. The field is package-private, so only code
     * in this package can read it.
     */
    public static class RecordingStateEvent
    {
        int state;

        public RecordingStateEvent(int state) {
            this.state = state;
        }
    }

    /**
     * Reads the first size bytes as size/2 little-endian 16-bit samples, adds up their squares,
     * divides that sum by size and posts the square root. Example: size 4 with samples 100 and
     * -100 gives 20000 / 4 = 5000, which posts an amplitude of 70.
     */
    private void publishAmplitude(byte[] buffer, int size){
        double squares=0;
        short[] shorts= new short[size/2];
        ByteBuffer.wrap(buffer, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        for(int i=0;i<shorts.length;i++){
            // Widening to int before multiplying keeps each square exact; the largest, from
            // -32768, is 1073741824 and still fits.
            squares += (int)shorts[i]*(int)shorts[i];
        }
        double mean = squares / size;
        int amp = (int) Math.sqrt(mean);
        EventBus.getDefault().post(new AmplitudeEvent(amp));
    }

    /**
     * Stops and frees the native recorder, then nulls the field so a repeated call does nothing.
     * stopRecording calls it only after clearing the flag.
     */
    private void releaseRecorder() {
        if(audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Writes a header sized from the raw file's current length, then copies the raw bytes after it
     * in bufferSize chunks. On any IOException it posts state -1 and returns false. Both streams
     * are closed in finally whether or not they opened.
     */
    private boolean convertRawToWav(String rawPath, String wavPath){
        boolean ret = true;

        FileInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        long totalAudioLen;
        long totalDataLen;
        long longSampleRate = 44100;
        // 44.1 kHz * 2 bytes per 16-bit mono sample
        long byteRate = 88200;
        int channels = 1;
        byte[] data = new byte[bufferSize];
        int count;
        try {
            inputStream = new FileInputStream(rawPath);
            fileOutputStream = new FileOutputStream(wavPath);
            totalAudioLen = inputStream.getChannel().size();
            // The RIFF chunk size counts everything after its own 8 bytes: the remaining 36 header
            // bytes plus the audio.
            totalDataLen = totalAudioLen + 36;
            writeWavHeader(fileOutputStream, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
            while ((count = inputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, count);
            }
        } catch (IOException e) {
            ret = false;
            Logger.error(Logger.LoggerModule.VVM, this, "copyWaveFile", "no valid file, e = %s", e.toString());
            EventBus.getDefault().post(new RecordingStateEvent(-1));
        }finally {
            FileUtils.closeInputStream(inputStream);
            FileUtils.closeOutputStream(fileOutputStream);
        }
        return ret;
    }

    /**
     * Reads the duration metadata of a media file through the Intune-wrapped retriever and parses
     * it as an int; Android reports this key in milliseconds.
     */
    public static int getAudioDuration(File file) {

        String duration;
        MediaMetadataRetriever mediaMetadataRetriever= new MAMMediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
        duration=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(duration);
    }

    /**
     * Double-checked lazy singleton: the volatile field means other threads see the instance only
     * once it is fully built, and the lock is taken only while it is still null.
     */
    public static VoicemailRecorder getInstance(){
        if(instance == null){
            synchronized (VoicemailRecorder.class){
                if(instance == null){
                    instance = new VoicemailRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the WAV path whether or not a recording has produced it; the logged length is 0 when
     * the file does not exist.
     */
    public File getFile(){
        Logger.info(Logger.LoggerModule.VVM, this, "getFile", "file length = %s", new File(wavPath).length());
        return new File(wavPath);
    }

    /**
     * Deletes whichever of the raw and WAV files exist; a failed delete is only logged.
     */
    public void deleteTempFiles(){
        File rawFile = new File(rawPath);
        File wavFile = new File(wavPath);
        if(rawFile.exists()){
            if(!rawFile.delete()) {
                Logger.info(Logger.LoggerModule.VVM, this, "rmTempFile", "Failed");
            }
        }
        if(wavFile.exists()){
            if(!wavFile.delete()) {
                Logger.info(Logger.LoggerModule.VVM, this, "rmTempFile", "Failed");
            }
        }
    }

    /**
     * State events are 0 for started, 1 for WAV ready, -1 for failure and -2 for wrong state.
     * Event 0 is posted right after the worker starts; capture has already begun by then.
     */
    public void startRecording(){
        // A second start while capturing posts -2 and leaves the running recording untouched.
        if(recording){
            Logger.info(Logger.LoggerModule.VVM, this, "startRecording", "Wrong State, VM Recording Already Started");
            EventBus.getDefault().post(new RecordingStateEvent(-2));
            return;
        }
        // Clears the previous pair, so getFile never returns the last recording's audio once a new
        // one starts.
        deleteTempFiles();

        // getMinBufferSize reports failure with these negative codes; the fallback is 88200 bytes,
        // one second of 44.1 kHz 16-bit mono.
        if (bufferSize ==AudioRecord.ERROR || bufferSize ==AudioRecord.ERROR_BAD_VALUE){
            bufferSize = 44100*2;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The worker reads through this local copy because releaseRecorder nulls the field.
        final AudioRecord recorder = audioRecord;
        // Capture starts and the flag is set before the worker exists, so its loop condition is
        // already true on its first check.
        recorder.startRecording();
        recording = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedOutputStream os = null;
                int read=0;
                // Captured once, so a later change to bufferSize cannot alter this run's chunk
                // size.
                int size = bufferSize;
                byte[] buffer = new byte[size];

                boolean isFailed = false;
                try {
                    os = new BufferedOutputStream(new FileOutputStream(rawPath));
                } catch ( FileNotFoundException e ) {
                    Logger.error(Logger.LoggerModule.VVM, this, "startRecording", "File not found : %s", e.toString());
                    EventBus.getDefault().post(new RecordingStateEvent(-1));
                }
                // os is null only when opening the raw file failed, so this stops capture,
                // clears recording and returns.
                if(os == null ) {
                    stopRecording();
                    return;
                }

                // Runs until stopRecording clears the flag. Reads that return 0 or a negative
                // error code are skipped without ending the loop.
                while (recording){
                    read = recorder.read(buffer,0,size);
                    if (read > 0){
                        try {
                            os.write(buffer,0,read);
                        } catch ( IOException e ) {
                            Logger.error(Logger.LoggerModule.VVM, this, "startRecording", "File write failed : %s", e.toString());
                            isFailed = true;
                            break;
                        }
                        publishAmplitude(buffer, read);
                    }
                }

                // The raw file must be closed before conversion reads its size and bytes.
                FileUtils.closeOutputStream(os);
                // After a write failure, the partial files are removed and stopRecording releases
                // the recorder. If the loop ended normally, stopRecording has already run, so the
                // raw file is turned into the WAV.
                if(isFailed){
                    EventBus.getDefault().post(new RecordingStateEvent(-1));
                    deleteTempFiles();
                    stopRecording();
                }else{
                    if( convertRawToWav(rawPath, wavPath)){
                        EventBus.getDefault().post(new RecordingStateEvent(1));
                    }else{
                        // convertRawToWav has already posted -1 on failure, so only the files are
                        // cleaned up here.
                        deleteTempFiles();
                    }
                }
            }
        }).start();
        EventBus.getDefault().post(new RecordingStateEvent(0));
        Logger.info(Logger.LoggerModule.VVM, this, "startRecording", "VM Recording Started");
    }

    /**
     * Only flips the flag and releases the recorder; the worker then finishes writing and
     * converting and posts 1 or -1. Calling it when idle posts -2.
     */
    public void stopRecording() {
        if(!recording){
            EventBus.getDefault().post(new RecordingStateEvent(-2));
            Logger.info(Logger.LoggerModule.VVM, this, "stopRecording", "Wrong State, VM Recording Already Stopped");
        }else{
            recording=false;
            releaseRecorder();
            Logger.info(Logger.LoggerModule.VVM, this, "stopRecording", "VM Recording Stopped");
        }
    }
}
//eof VoicemailRecorder
