package io.github.quararia.strikers;

/** Reads frame timing metrics from native code; the constants index the output array. */
final class FrameMetrics {

  /**
   * Frames per second times 100, so 5994 means 59.94.
   */
  static final int FPS_TIMES_100 = 0;
  static final int FRAME_US = 1;
  static final int BUSY_US = 2;
  static final int METRIC_COUNT = 3;

  private static boolean nativeUnavailable;

  private FrameMetrics() {}

  static boolean read(long[] output) {
    if (nativeUnavailable) {
      return false;
    }
    try {
      return readNative(output);
    } catch (UnsatisfiedLinkError ignored) {
      // After the first missing native link, later calls return false without retrying.
      nativeUnavailable = true;
      return false;
    }
  }

  private static native boolean readNative(long[] output);
}
