/*
 * Asks an ordered list of image header parsers for an image's EXIF orientation or its file type,
 * from an InputStream, a ParcelFileDescriptorRewinder or a ByteBuffer. Each public method sets up
 * a source that a parser can read from the start, and wraps it in a lambda. It passes that lambda
 * to one of two shared loops, which try each parser in turn and stop at the first definite answer.
 * Streams are marked once and reset after every parser. Descriptor sources are rewound and
 * reopened for every parser instead.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {
    //解析输入流中的图片Orientation
    public static int getOrientation(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream gives -1, the same value the loop returns when no parser could tell the
        // orientation.
        if (is == null) {
            return -1;
        }

        final InputStream bufferedStream;
        // mark/reset needs mark support, so a stream without it is wrapped in a
        // RecyclableBufferedInputStream whose buffer comes from byteArrayPool.
        if (is.markSupported()) {
            bufferedStream = is;
        } else {
            bufferedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Up to 5 MB may be read by the parsers before the stream is reset.
        bufferedStream.mark(5242880);

        // The mark is set once before the loop, so every parser starts reading at the same
        // position.
        return getOrientationInternal(parsers, parser -> {
            try {
                return parser.getOrientation(bufferedStream, byteArrayPool);
            } finally {
                // The reset runs in finally, so the position is restored even when a parser
                // throws, and the next parser or the caller starts from the mark.
                bufferedStream.reset();
            }
        });
    }

    @RequiresApi(21)
    public static int getOrientation(
            @NonNull List<ImageHeaderParser> parsers, @NonNull final ParcelFileDescriptorRewinder fileDescriptorSource, @NonNull final ArrayPool byteArrayPool)
            throws IOException {

        // Descriptor variant: a new buffered stream is opened on the rewound descriptor for each
        // parser, so no mark limit applies.
        return getOrientationInternal(
                parsers,
                parser -> {
                    RecyclableBufferedInputStream recyclableBufferedInputStream = null;
                    try {
                        recyclableBufferedInputStream =
                                new RecyclableBufferedInputStream(
                                        new FileInputStream(fileDescriptorSource.rewindAndGet().getFileDescriptor()),
                                        byteArrayPool);
                        return parser.getOrientation(recyclableBufferedInputStream, byteArrayPool);
                    } finally {
                        // The stream is still null if rewinding or opening the FileInputStream
                        // threw before the assignment.
                        if (recyclableBufferedInputStream != null) {
                            try {
                                recyclableBufferedInputStream.close();
                            } catch (IOException ignored) {
                                // Do nothing.
                            }
                        }
                        // Rewinds again after closing, so the descriptor's offset is back at the
                        // start for the next parser or the next caller.
                        fileDescriptorSource.rewindAndGet();
                    }
                });
    }

    /**
     * Returns the first result that is not -1, so list order sets priority and later parsers are
     * never asked. For example, with [A gives -1, B gives 6, C] the result is 6 and C is skipped.
     * An empty list, or one where every parser gives -1, returns -1.
     */
    private static int getOrientationInternal(
            @NonNull List<ImageHeaderParser> parsers, OrientationReader reader)
            throws IOException {
        final int parsersSize = parsers.size();

        for (int i = 0; i < parsersSize; i++) {
            final ImageHeaderParser parser = parsers.get(i);
            final int result = reader.getOrientation(parser);
            // -1 means this parser could not tell the orientation.
            if (result != -1) {
                return result;
            }
        }

        return -1;
    }

    //解析输入流中的图片文件类型
    @NonNull
    public static ImageHeaderParser.ImageType getType(
            @NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream gives UNKNOWN without asking any parser.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream bufferedStream;
        if (is.markSupported()) {
            bufferedStream = is;
        } else {
            bufferedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Up to 5 MB may be read by the parsers before the stream is reset.
        bufferedStream.mark(5242880);

        // Mark and reset work exactly as in the stream getOrientation above.
        return getTypeInternal(
                parsers, parser -> {
                    try {
                        return parser.getType(bufferedStream);
                    } finally {
                        bufferedStream.reset();
                    }
                });
    }

    @RequiresApi(21)
    @NonNull
    public static ImageHeaderParser.ImageType getType(
            @NonNull List<ImageHeaderParser> parsers, @NonNull final ParcelFileDescriptorRewinder fileDescriptorSource, @NonNull final ArrayPool byteArrayPool)
            throws IOException {
        // Each parser gets its own stream on the freshly rewound descriptor, which is closed and
        // rewound again in finally.
        return getTypeInternal(
                parsers,
                parser -> {
                    RecyclableBufferedInputStream recyclableBufferedInputStream = null;
                    try {
                        recyclableBufferedInputStream =
                                new RecyclableBufferedInputStream(
                                        new FileInputStream(fileDescriptorSource.rewindAndGet().getFileDescriptor()),
                                        byteArrayPool);
                        return parser.getType(recyclableBufferedInputStream);
                    } finally {
                        if (recyclableBufferedInputStream != null) {
                            try {
                                recyclableBufferedInputStream.close();
                            } catch (IOException ignored) {
                                // Ignored.
                            }
                        }
                        fileDescriptorSource.rewindAndGet();
                    }
                });
    }

    //解析ByteBuffer中的图片文件类型
    @NonNull
    public static ImageHeaderParser.ImageType getType(
            @NonNull List<ImageHeaderParser> parsers, @Nullable final ByteBuffer byteBuffer)
            throws IOException {
        // A null buffer gives UNKNOWN without asking any parser.
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        // Every parser gets the same ByteBuffer object, and nothing here saves or restores its
        // position between parsers.
        return getTypeInternal(parsers, parser -> parser.getType(byteBuffer));
    }

    /**
     * The first parser whose answer is not UNKNOWN decides the type. An empty list, or one where
     * every parser answers UNKNOWN, gives UNKNOWN.
     */
    @NonNull
    private static ImageHeaderParser.ImageType getTypeInternal(
            @NonNull List<ImageHeaderParser> parsers, TypeReader reader) throws IOException {
        final int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            final ImageHeaderParser parser = parsers.get(i);
            final ImageHeaderParser.ImageType type = reader.getType(parser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Lets getOrientationInternal run one parser loop for both stream and descriptor sources.
     */
    private interface OrientationReader {
        /**
         * Return -1 to make the loop move on to the next parser.
         */
        int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Lets getTypeInternal run one parser loop for stream, descriptor and ByteBuffer sources.
     */
    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException;
    }
}
