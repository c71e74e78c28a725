/*
 * Frames a state byte array behind a fixed int and a signature string, and reads it back only when
 * both match and the declared length equals the bytes still available.
 */
package com.fenlatra.retrotv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class StateEnvelope {
  private static final int MAGIC = 0x4d524b35;
  private static final int MAX = 64 * 1024 * 1024;

  static void validate(byte[] state) throws IOException {
    if (state == null || state.length == 0 || state.length > MAX) {
      throw new IOException("Invalid state size");
    }
  }

  static void write(DataOutputStream out, String signature, byte[] state) throws IOException {
    validate(state);
    out.writeInt(MAGIC);
    out.writeUTF(signature);
    out.writeInt(state.length);
    out.write(state);
  }

  static boolean compatible(DataInputStream in, String signature) throws IOException {
    return size(in, signature) > 0;
  }

  static byte[] read(DataInputStream in, String signature) throws IOException {
    int length = size(in, signature);
    if (length < 0) return null;
    byte[] state = new byte[length];
    in.readFully(state);
    return state;
  }

  /**
   * Returns -1 on any mismatch, so read gives null instead of throwing; the available check means
   * nothing may follow the payload.
   */
  private static int size(DataInputStream in, String signature) throws IOException {
    if (in.readInt() != MAGIC || !in.readUTF().equals(signature)) return -1;
    int length = in.readInt();
    if (length < 1 || length > MAX || in.available() != length) return -1;
    return length;
  }
}
