/*
 * Checks DiscSelection.checkImage against short disc headers. Plain images built by Host.disc for
 * regions E, P and J pass, and so do a CISO header and the four-byte header used for .gcz. A
 * region letter outside those three, a changed magic byte, a header cut to 31 bytes, a
 * three-letter CISO tag and the .gcz bytes reversed each throw an IOException carrying the
 * disc_format_unsupported message.
 */
package io.github.quararia.strikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscSelectionTest {

  /**
   * Zero-pads the given bytes to 32, so only the leading bytes differ between cases; header('C',
   * 'I', 'S') leaves the fourth byte 0.
   */
  private static byte[] header(int... bytes) {
    byte[] data = new byte[32];
    for (int i = 0; i < bytes.length; i++) {
      data[i] = (byte) bytes[i];
    }
    return data;
  }

  @Test
  public void acceptsPlainImagesOfEachRegionAndContainers() throws Exception {
    Context context = Host.context();
    for (char region : new char[] {'E', 'P', 'J'}) {
      DiscSelection.checkImage(context, TestDocuments.put("plain.iso", Host.disc(region)));
    }
    DiscSelection.checkImage(context, TestDocuments.put("a.ciso", header('C', 'I', 'S', 'O')));
    DiscSelection.checkImage(context, TestDocuments.put("a.gcz", header(0x01, 0xc0, 0x0b, 0xb1)));
  }

  @Test
  public void rejectsOtherHeaders() throws Exception {
    byte[] region = Host.disc('U');
    byte[] magic = Host.disc('E');
    magic[31] = 0x3e;
    // Cutting Host.disc's 64 bytes to 31 drops the last byte of the magic word at 28..31.
    byte[][] rejected = {
      region, magic, Arrays.copyOf(Host.disc('E'), 31), header('C', 'I', 'S'), header(0xb1, 0x0b, 0xc0, 0x01)
    };
    for (byte[] data : rejected) {
      try {
        DiscSelection.checkImage(Host.context(), TestDocuments.put("bad.iso", data));
        fail(new String(data));
      } catch (IOException expected) {
        assertEquals(Host.context().getString(R.string.disc_format_unsupported),
            expected.getMessage());
      }
    }
  }
}
