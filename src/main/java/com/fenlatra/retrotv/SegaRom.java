/*
 * Computes a SHA-256 fingerprint of a Sega ROM image after converting its stored layout to plain
 * byte order. fingerprint reads a probe from the start of the stream, and encoding classifies the
 * layout from signature bytes in that probe. The rest is then hashed in blocks, with any copier
 * header dropped, byte pairs swapped or interleaved halves merged. recognized applies the same
 * check to a probe the caller already holds. The stream must hold at least size bytes, or
 * readFully throws EOFException.
 */
package com.fenlatra.retrotv;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class SegaRom {
  static final int BLOCK = 16 * 1024;
  static final int COPIER_HEADER = 512;
  static final long MAX_FINGERPRINT_BYTES = 32L * 1024L * 1024L;
  static final String UNCHECKABLE = "-";
  static final int PROBE = COPIER_HEADER + BLOCK;

  private enum Encoding { NONE, RAW, HEADERED, SWAPPED, HEADERED_SWAPPED, INTERLEAVED }

  private SegaRom() {}

  static boolean recognized(byte[] head, long size) {
    return encoding(head, size) != Encoding.NONE;
  }

  static String fingerprint(InputStream in, long size) throws IOException {
    int probe = (int) Math.min(size, PROBE);
    byte[] head = new byte[probe];
    readFully(in, head);
    Encoding encoding = encoding(head, size);
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      if (encoding == Encoding.INTERLEAVED) {
        byte[] input = new byte[BLOCK];
        byte[] output = new byte[input.length];
        System.arraycopy(head, COPIER_HEADER, input, 0, input.length);
        // Reached only when size is 512 plus a multiple of BLOCK, so the probe already holds the
        // first whole block; size 49664 leaves 49152, hashed as that block plus two blocks read
        // from the stream.
        long remaining = size - COPIER_HEADER;
        while (remaining > 0) {
          if (remaining != size - COPIER_HEADER) readFully(in, input);
          // Each interleaved block stores the odd bytes first, then the even bytes.
          for (int i = 0; i < 8 * 1024; i++) {
            output[i * 2] = input[i + 8 * 1024];
            output[i * 2 + 1] = input[i];
          }
          digest.update(output);
          remaining -= output.length;
        }
      } else {
        int dataOffset = encoding == Encoding.HEADERED || encoding == Encoding.HEADERED_SWAPPED
            ? COPIER_HEADER : 0;
        boolean swap = encoding == Encoding.SWAPPED || encoding == Encoding.HEADERED_SWAPPED;
        // Swapped layouts always have even lengths here, since size, both offsets and BLOCK are
        // even.
        update(digest, head, dataOffset, probe - dataOffset, swap);
        byte[] block = new byte[BLOCK];
        for (long remaining = size - probe; remaining > 0; ) {
          int count = (int) Math.min(remaining, block.length);
          readFully(in, block, count);
          update(digest, block, 0, count, swap);
          remaining -= count;
        }
      }
      return LibraryPack.hex(digest.digest());
    } catch (NoSuchAlgorithmException error) {
      throw new AssertionError(error);
    }
  }

  /**
   * Order matters: a plain signature wins over any headered reading, and copier-header layouts
   * need size to be 512 more than a multiple of 1024.
   */
  private static Encoding encoding(byte[] head, long size) {
    if (header(head, 0x100, 'S', 'E', 'G', 'A')) return Encoding.RAW;
    if (size % 2 == 0 && header(head, 0x100, 'E', 'S', 'A', 'G')) return Encoding.SWAPPED;
    if (size <= COPIER_HEADER || size % 1_024 != COPIER_HEADER) return Encoding.NONE;
    if (header(head, COPIER_HEADER + 0x100, 'S', 'E', 'G', 'A')) return Encoding.HEADERED;
    if (header(head, COPIER_HEADER + 0x100, 'E', 'S', 'A', 'G')) return Encoding.HEADERED_SWAPPED;
    // Merging puts second-half byte 0x80 at 0x100 and first-half byte 0x80 at 0x101, so these four
    // checks find SEGA at 0x100 of the merged block.
    if ((size - COPIER_HEADER) % BLOCK == 0 && head.length > COPIER_HEADER + 8 * 1_024 + 0x81
        && head[COPIER_HEADER + 8 * 1_024 + 0x80] == 'S' && head[COPIER_HEADER + 0x80] == 'E'
        && head[COPIER_HEADER + 8 * 1_024 + 0x81] == 'G' && head[COPIER_HEADER + 0x81] == 'A') {
      return Encoding.INTERLEAVED;
    }
    return Encoding.NONE;
  }

  /**
   * False when the buffer is too short, so files under 0x104 bytes never match.
   */
  private static boolean header(byte[] data, int offset, char a, char b, char c, char d) {
    return data.length >= offset + 4 && data[offset] == a && data[offset + 1] == b
        && data[offset + 2] == c && data[offset + 3] == d;
  }

  /**
   * Swapping happens in place, so the buffer stays swapped afterwards.
   */
  private static void update(MessageDigest digest, byte[] data, int offset, int length,
      boolean swap) {
    if (swap) {
      for (int i = offset; i < offset + length; i += 2) {
        byte value = data[i];
        data[i] = data[i + 1];
        data[i + 1] = value;
      }
    }
    digest.update(data, offset, length);
  }

  private static void readFully(InputStream in, byte[] buffer) throws IOException {
    readFully(in, buffer, buffer.length);
  }

  private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
    for (int read = 0; read < length; ) {
      int count = in.read(buffer, read, length - read);
      if (count < 0) throw new EOFException("Incomplete Sega ROM");
      read += count;
    }
  }
}
