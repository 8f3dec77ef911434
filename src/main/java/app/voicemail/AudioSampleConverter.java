/*
 * Converts without keeping state: the A-law byte is expanded to a signed linear sample, which is
 * then clipped, biased and encoded into a bit-inverted mu-law byte.
 */
package app.voicemail;

/**
 * Turns one G.711 A-law sample into the G.711 mu-law sample of the same sound, so that A-law and
 * mu-law voicemail parts can be played as one mu-law stream.
 */
public final class AudioSampleConverter {
    private static final int MULAW_BIAS = 0x84;
    private static final int MULAW_CLIP = 32635;

    private AudioSampleConverter() {
    }

    /**
     * @param alaw an A-law byte, 0 to 255
     * @return the mu-law byte, 0 to 255
     */
    public static int convert(int alaw) {
        // Masking with 0xFF lets a signed byte such as -43 arrive as 213.
        return linearToMulaw(alawToLinear(alaw & 0xFF));
    }

    private static int alawToLinear(int alaw) {
        int value = alaw ^ 0x55;
        int exponent = (value & 0x70) >> 4;
        int mantissa = value & 0x0F;
        int sample = exponent == 0 ? (mantissa << 4) + 8 : ((mantissa << 4) + 0x108) << (exponent - 1);
        return (value & 0x80) != 0 ? sample : -sample;
    }

    private static int linearToMulaw(int sample) {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(sample), MULAW_CLIP) + MULAW_BIAS;
        int exponent = 7;
        // Example for sample 8: magnitude is 140, no bit from 0x4000 down to 0x100 is set, so
        // exponent reaches 0; mantissa is (140 >> 3) & 0x0F = 1, giving 0xFE.
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
        return ~(sign | (exponent << 4) | mantissa) & 0xFF;
    }
}
