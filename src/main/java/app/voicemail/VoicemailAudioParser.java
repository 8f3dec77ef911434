/*
 * Reads a RIFF audio container from a byte array and keeps the data chunk's samples for playback.
 * Chunks are walked in order: the format code from the "fmt " chunk decides how a later "data"
 * chunk is handled. Format 6 samples go byte by byte through AudioSampleConverter, format 7
 * samples are copied unchanged, and other formats are skipped and logged. Any IOException clears
 * the result, and the input stream is always closed.
 */
package app.voicemail;

import android.annotation.SuppressLint;

import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is for parsing RIFF audio data
 */
@SuppressLint("ResultOfMethodCallIgnored")
public class VoicemailAudioParser {
    private byte[] data;
    /**
     * Byte count of the whole input, taken before any bytes are read.
     */
    private int totalSize;
    /**
     * Stays 0 unless a "fmt " chunk comes before the "data" chunk, and a data chunk with format 0
     * is skipped.
     */
    private short audioFormat;

    public VoicemailAudioParser(byte[] stream) {
        if (stream != null) {
            parse(new ByteArrayInputStream(stream));
        }
    }

    private void reset() {
        data = null;
        totalSize = 0;
    }

    private void readSamples(InputStream stream) throws IOException {
        // Reads every remaining byte, not just the chunk length, so the chunk loop ends
        // afterwards. For a ByteArrayInputStream, available() is the exact count left.
        this.data = new byte[stream.available()];

        int dataPos = 0;
        while (stream.available() > 0) {
            // Each byte is masked to 0..255 before conversion, and the result is truncated back to
            // a byte.
            this.data[dataPos++] = (byte) AudioSampleConverter.convert(stream.read() & 0xFF);
        }
    }

    private void parse(InputStream stream) {
        try {
            this.totalSize = stream.available();
            byte[] buffer = new byte[4];
            stream.read(buffer);
            if (!matchesTag(buffer, "RIFF")) {
                throw new IOException("RIFF not present, invalidate file format");
            }

            // skip the remaining 8 bytes of the RIFF header
            stream.skip(4 + 4);

            // Each chunk header is a 4-byte tag followed by a 4-byte little-endian length.
            while (stream.read(buffer) != -1) {
                int chunkLength = readIntLE(stream);
                if (matchesTag(buffer, "fmt ")) {
                    // Only the 2-byte format code is read; the rest of the chunk is skipped, which
                    // is why the length is reduced by 2.
                    this.audioFormat = readShortLE(stream);
                    chunkLength -= 2;
                    stream.skip(chunkLength);
                } else if (matchesTag(buffer, "data")) {
                    if (this.audioFormat == 6) {
                        readSamples(stream);
                    } else if (this.audioFormat == 7) {
                        int available = stream.available();
                        // A length that reads as negative, or that exceeds the bytes left, is
                        // clamped to the bytes left.
                        if (chunkLength < 0 || chunkLength > available) {
                            chunkLength = available;
                        }
                        this.data = new byte[chunkLength];
                        stream.read(data);
                    } else {
                        stream.skip(chunkLength);
                        Logger.log(Logger.LoggerModule.VVM, this,
                                "VvmAttachmentStream", "parse data, unsupported audio format: " + audioFormat);
                    }
                } else {
                    stream.skip(chunkLength);
                }
            }

        } catch (IOException e) {
            Logger.debug(Logger.LoggerModule.JABBER, "VvmAttachmentStream", "IOException", "%s \n %s", e.getMessage(), e.getStackTrace());
            reset();
        } finally {
            FileUtils.closeInputStream(stream);
        }
    }

    /**
     * Combines four bytes, least significant first; for example, 10 00 00 00 gives 16.
     */
    private int readIntLE(InputStream stream) throws IOException {
        return stream.read()
                | stream.read() << 8
                | stream.read() << 16
                | stream.read() << 24;
    }

    private static short readShortLE(InputStream stream) throws IOException {
        return (short) (stream.read()
                | stream.read() << 8);
    }

    /**
     * Compares each byte with the matching character of the tag, so only ASCII tags can match.
     */
    private boolean matchesTag(byte[] buffer, String tag) {
        if (buffer.length != tag.length()) {
            return false;
        }

        for (int i = 0; i < tag.length(); i++) {
            if (buffer[i] != tag.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLength() {
        return data != null ? data.length : 0;
    }

    public int getRemainingBytes() {
        // The input size minus the payload size. For example, a 1044-byte input with 1000 bytes of
        // data gives 44.
        return data != null ? totalSize - data.length : 0;
    }

}
