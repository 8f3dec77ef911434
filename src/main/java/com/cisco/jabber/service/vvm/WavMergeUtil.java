/*
 * Merges several WAV recordings held as byte arrays into one WAV byte array. mergeWav reads the
 * format tag at byte 20 of each input and sends the whole list down one path. Linear PCM inputs
 * (tag 1) go to mergeLinear, which builds a fresh 44-byte header and copies the samples one by
 * one. A-law or mu-law inputs (tags 6 or 7) go to mergeAlawOrUlaw, which keeps the first input's
 * header, appends each input's data as returned by VoicemailAudioParser, and then rewrites the
 * size fields through patchWavHeader. Mixed or unrecognised lists, and failures caught on either
 * path, yield null.
 */
package com.cisco.jabber.service.vvm;

import app.voicemail.VoicemailAudioParser;
import com.cisco.jabber.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

class WavMergeUtil {

    /**
     * True only if every input passes isAlawOrUlaw. An empty list also gives true, but mergeWav
     * tests the linear case first, so an empty list never reaches this check.
     */
    private static boolean isAllAlawOrUlaw(List<byte[]> attachments) {
        for (byte[] attachment : attachments) {
            if (!isAlawOrUlaw(attachment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each input must be non-null and carry format tag 1 at byte 20. An empty list passes, so
     * mergeWav sends it to mergeLinear, which then returns just a 44-byte header with zero sizes
     * and a zero sample rate.
     */
    private static boolean isAllLinearPcm(List<byte[]> attachments) {
        for (byte[] attachment : attachments) {
            if (attachment == null || attachment.length < 20 || attachment[20] != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Byte 20 is the low byte of the WAVE format tag, where 6 is A-law and 7 is mu-law. A null
     * array, or one of 20 bytes or fewer, is rejected rather than read.
     */
    static boolean isAlawOrUlaw(byte[] data) {
        if (data != null && data.length > 20) {
            return data[20] == (byte) 6 || data[20] == (byte) 7;
        }
        else {
            return false;
        }
    }

    /**
     * Linear PCM is checked before the A-law and mu-law formats, so an empty list takes the linear
     * path. Returns null when the inputs mix formats, when any input matches neither test, or when
     * any input is null.
     */
    static byte[] mergeWav(List<byte[]> attachments) {
        if (isAllLinearPcm(attachments)) {
            return mergeLinear(attachments);
        }
        else if (isAllAlawOrUlaw(attachments)) {
            return mergeAlawOrUlaw(attachments);
        }
        else {
            return null;
        }
    }

    private static byte[] mergeAlawOrUlaw(List<byte[]> attachments) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int riffSth = 0;
            int dataLength = 0;
            for (byte[] ele : attachments) {
                if (ele == null) {
                    throw new IOException("Got a null attachment!");
                }
                // While dataLength is still 0, which is the case at the first input, the input's
                // header is written to the output before its data.
                if (dataLength == 0) {
                    // Only initial once.
                    VoicemailAudioParser parser = new VoicemailAudioParser(ele);
                    // The header copied below is the first getRemainingBytes() bytes of the input,
                    // and patchWavHeader later writes the merged data length into its last four
                    // bytes. For example, a 58-byte header puts that field at bytes 54 to 57.
                    riffSth = parser.getRemainingBytes() - 4;
                    byte[] header = Arrays.copyOf(ele, parser.getRemainingBytes());
                    dataLength += parser.getDataLength();
                    out.write(header);
                    out.write(parser.getData());
                }
                else {
                    // Later inputs contribute only their data, and their headers are dropped.
                    VoicemailAudioParser parser = new VoicemailAudioParser(ele);
                    out.write(parser.getData());
                    dataLength += parser.getDataLength();
                }
            }
            byte[] ret = out.toByteArray();
            // The RIFF size counts everything after the 8-byte RIFF id and size fields. For
            // example, a 58-byte header plus 2000 data bytes gives 2058 - 8 = 2050.
            patchWavHeader(ret, ret.length - 8, dataLength, riffSth);
            return ret;
        }
        catch (IOException ex) {
            Logger.error(Logger.LoggerModule.JABBER, "WavMergeUtil", "mergeWavForFormatALAWAndULAW,IOException", "%s \n %s", ex.getMessage(), ex.getStackTrace());
        }
        catch (Exception ex) {
            Logger.error(Logger.LoggerModule.JABBER, "WavMergeUtil", "mergeWavForFormatALAWAndULAW,Exception", "%s \n %s", ex.getMessage(), ex.getStackTrace());
        }
        return null;
    }

    /**
     * Expects each input to have a 44-byte header followed by 16-bit samples. Writes a mono 16-bit
     * header that uses the sample rate of the last input; the channel count and bit depth of the
     * inputs are never read.
     */
    private static byte[] mergeLinear(List<byte[]> strFileList) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // read from the header of the last file
            int sampleRate_int = 0;
            // counts only the sample data, not the 44-byte header
            int dataBytesCount = 0;

            // Starts at 0 and adds each input's data bytes. Two 1044-byte inputs give 1000 + 1000 =
            // 2000.
            for (int i = 0; i < strFileList.size(); i++) {
                dataBytesCount += strFileList.get(i).length - 44;
            }

            // open inputstream for each wave record
            ByteArrayInputStream[] inFileStream = new ByteArrayInputStream[strFileList.size()];
            // a list of number of samples.
            long[] numSamples = new long[strFileList.size()];
            for (int j = 0; j < strFileList.size(); j++) {
                // calculate the number of samples in each file
                numSamples[j] = (strFileList.get(j).length - 44) / 2; // the data follows the 44-byte header, and one sample needs two bytes
            }

            // Moves each stream to its first sample. Only the last input's header is parsed, for
            // the sample rate at bytes 24 to 27; skipping 24 bytes, reading 4 and skipping 16 more
            // totals 44, so that stream also ends at its data.
            for (int k = 0; k < strFileList.size(); k++) {
                inFileStream[k] = new ByteArrayInputStream(strFileList.get(k));
                if (k == strFileList.size() - 1) {
                    inFileStream[k].skip(24); // skip first 24 bytes of header(24 bytes)
                    // read the 25 through 28 byte which is sample rate (int)
                    byte[] tmpByte = new byte[4];
                    inFileStream[k].read(tmpByte);
                    sampleRate_int = ByteBuffer.wrap(tmpByte).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // skip to the end of the header
                    inFileStream[k].skip(16);
                }
                else {
                    // skip to the end of the header
                    inFileStream[k].skip(44);
                }
            }

            // Holds the summed data byte count, which becomes the data chunk size at bytes 40 to
            // 43.
            long totalSampleForOut = dataBytesCount;

            // The RIFF size is the data bytes plus the 36 header bytes that follow the RIFF id and
            // size fields (44 - 8). For example, 2000 data bytes give 2000 + 36 = 2036.
            long chunkSize = totalSampleForOut + 36;
            // Byte rate for 16-bit mono audio is rate * 16 / 8, so 8000 Hz gives 16000 bytes per
            // second. It goes to bytes 28 to 31, while bytes 24 to 27 take the sample rate through
            // byteRate_long.
            long byteRate = 16 * sampleRate_int * 1 / 8;

            long byteRate_long = sampleRate_int;
            byte[] header = new byte[44];
            header[0] = 'R'; // RIFF/WAVE header
            header[1] = 'I';
            header[2] = 'F';
            header[3] = 'F';
            header[4] = (byte) (chunkSize & 0xff);
            header[5] = (byte) ((chunkSize >> 8) & 0xff);
            header[6] = (byte) ((chunkSize >> 16) & 0xff);
            header[7] = (byte) ((chunkSize >> 24) & 0xff);
            header[8] = 'W';
            header[9] = 'A';
            header[10] = 'V';
            header[11] = 'E';
            header[12] = 'f'; // 'fmt ' chunk
            header[13] = 'm';
            header[14] = 't';
            header[15] = ' ';
            header[16] = 16; // 4 bytes: size of 'fmt ' chunk
            header[17] = 0;
            header[18] = 0;
            header[19] = 0;
            header[20] = 1; // format = 1
            header[21] = 0;
            header[22] = (byte) 1; //mono = 1, stereo = 2
            header[23] = 0;
            header[24] = (byte) (byteRate_long & 0xff);
            header[25] = (byte) ((byteRate_long >> 8) & 0xff);
            header[26] = (byte) ((byteRate_long >> 16) & 0xff);
            header[27] = (byte) ((byteRate_long >> 24) & 0xff);
            header[28] = (byte) (byteRate & 0xff);
            header[29] = (byte) ((byteRate >> 8) & 0xff);
            header[30] = (byte) ((byteRate >> 16) & 0xff);
            header[31] = (byte) ((byteRate >> 24) & 0xff);
            header[32] = 2; // block align
            header[33] = 0;
            header[34] = 16; // bits per sample
            header[35] = 0;
            header[36] = 'd';
            header[37] = 'a';
            header[38] = 't';
            header[39] = 'a';
            header[40] = (byte) (totalSampleForOut & 0xff);
            header[41] = (byte) ((totalSampleForOut >> 8) & 0xff);
            header[42] = (byte) ((totalSampleForOut >> 16) & 0xff);
            header[43] = (byte) ((totalSampleForOut >> 24) & 0xff);
            out.write(header);


            // read the samples from the inputs
            int gain = 1 * 1;
            for (int fileIndex = 0; fileIndex < strFileList.size(); fileIndex++) {
                // Each sample is read as two bytes, decoded little-endian, scaled by gain and
                // written back low byte first. numSamples rounds down, so an odd trailing data
                // byte is not copied.
                for (int i = 0; i < numSamples[fileIndex]; i++) {
                    byte[] tmpByte = new byte[2];
                    tmpByte[0] = (byte) inFileStream[fileIndex].read();
                    tmpByte[1] = (byte) inFileStream[fileIndex].read();
                    short shortSample = ByteBuffer.wrap(tmpByte).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    // convert to a short
                    float floatSample = shortSample;
                    floatSample *= gain;
                    shortSample = (short) ((floatSample / 37268.0F) * 37268.0F);
                    byte[] outByte = new byte[2];
                    outByte[0] = (byte) (shortSample & 0xFF);
                    outByte[1] = (byte) ((shortSample >> 8) & 0xFF);
                    out.write(outByte, 0, 2);
                }
            }

            for (int fileIn = 0; fileIn < strFileList.size(); fileIn++) {
                inFileStream[fileIn].close();
            }
            out.flush();
            return out.toByteArray();
        }
        catch (FileNotFoundException ex) {
            Logger.error(Logger.LoggerModule.JABBER, "WavMergeUtil", "mergeWavForFormatLinear,IOException", "%s \n %s", ex.getMessage(),
                    ex.getStackTrace());
        }
        catch (IOException ex) {
            Logger.error(Logger.LoggerModule.JABBER, "WavMergeUtil", "mergeWavForFormatLinear,Exception", "%s \n %s", ex.getMessage(),
                    ex.getStackTrace());
        }
        return null;
    }

    /**
     * Writes chunkSize into the RIFF size at bytes 4 to 7 and dataLength into the four bytes
     * starting at riffSth, both little-endian, and sets the format tag byte at 20 to 7. riffSth +
     * 3 must lie inside the array.
     */
    private static void patchWavHeader(byte[] header, int chunkSize, int dataLength, int riffSth) {
        header[4] = (byte) (chunkSize & 0xff);
        header[5] = (byte) ((chunkSize >> 8) & 0xff);
        header[6] = (byte) ((chunkSize >> 16) & 0xff);
        header[7] = (byte) ((chunkSize >> 24) & 0xff);
        header[20] = (byte) 7;

        header[riffSth] = (byte) (dataLength & 0xff);
        ++riffSth;
        header[riffSth] = (byte) ((dataLength >> 8) & 0xff);
        ++riffSth;
        header[riffSth] = (byte) ((dataLength >> 16) & 0xff);
        ++riffSth;
        header[riffSth] = (byte) ((dataLength >> 24) & 0xff);
    }
}
