/*
 * Measures an AMR recording by walking its frames. It identifies the narrow- or wide-band file
 * header, then steps from frame to frame using each frame's type and the matching size table, and
 * multiplies the number of whole frames by 20 ms. Only the header and the first byte of each frame
 * are read; no audio is decoded.
 */
package ru.oblerex.asteriumapp.codec;

/**
 * Reads recorded voice in the AMR file format (as MediaRecorder writes it with
 * OutputFormat.AMR_NB or AMR_WB) and works out how long it plays.
 */
public class Encoder {

    private static final byte[] HEADER_NB = {'#', '!', 'A', 'M', 'R', '\n'};
    private static final byte[] HEADER_WB = {'#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n'};

    /** Speech bytes per frame by frame type, narrow band (types 0..7, 8 = comfort noise). */
    private static final int[] FRAME_BYTES_NB = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    /** The same for wide band (types 0..8, 9 = comfort noise). */
    private static final int[] FRAME_BYTES_WB = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};

    /** Every AMR frame holds 20 ms of sound. */
    private static final int FRAME_MILLIS = 20;

    /**
     * @param data a whole AMR file
     * @return its playing time in milliseconds; 0 when data is not AMR
     */
    public static int durationMillis(byte[] data) {
        // Null input and data starting with neither header both give 0, so 0 cannot tell an empty
        // recording from a non-AMR one.
        if (data == null) {
            return 0;
        }
        int[] frameBytes;
        int pos;
        if (startsWith(data, HEADER_WB)) {
            frameBytes = FRAME_BYTES_WB;
            pos = HEADER_WB.length;
        } else if (startsWith(data, HEADER_NB)) {
            frameBytes = FRAME_BYTES_NB;
            pos = HEADER_NB.length;
        } else {
            return 0;
        }
        int frames = 0;
        // Example, narrow band: after the 6-byte header a frame whose first byte is 0x3C has type
        // (0x3C >> 3) & 0x0F = 7, so pos moves 1 + 31 = 32 bytes; a 70-byte file holds two such
        // frames and yields 40 ms.
        while (pos < data.length) {
            // each frame starts with a byte whose bits 3..6 give the frame type
            int type = (data[pos] >> 3) & 0x0F;
            // A type whose table entry is 0 still advances one byte, so each such byte counts as a
            // 20 ms frame.
            pos += 1 + frameBytes[type];
            if (pos > data.length) {
                // a frame cut off at the end of the recording is not counted
                break;
            }
            frames++;
        }
        return frames * FRAME_MILLIS;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
