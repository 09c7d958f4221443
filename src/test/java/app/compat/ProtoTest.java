/*
 * Tests ProtoWriter and ProtoReader together: every field type written is read back in order,
 * exact bytes match the protobuf wire format, empty values are left out, and malformed input is
 * refused. BitUtil and WireFormat helpers are checked against worked values. Messages are read
 * with EMPTY as the starting prototype.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Pair;

import app.common.AppInfo;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoTest {
  /**
   * Holds the builder's default values and is the starting message handed to readMessage and
   * readRepeatedMessage.
   */
  private static final AppInfo EMPTY = AppInfo.builder().build();

  private static byte[] bytes(ProtoWriter writer) {
    ByteBuffer buffer = writer.toByteBuffer();
    byte[] out = new byte[buffer.remaining()];
    buffer.get(out);
    return out;
  }

  /**
   * Takes ints so bytes above 0x7f can be written without a cast at each call.
   */
  private static ProtoReader reader(int... bytes) {
    byte[] raw = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      raw[i] = (byte) bytes[i];
    }
    return new ProtoReader(ByteBuffer.wrap(raw));
  }

  @Test
  public void whatTheWriterWritesTheReaderReadsBack() {
    AppInfo info = AppInfo.builder().setKey("k").setAppLabel("label").build();
    String longText = "x".repeat(100);
    ProtoWriter writer = new ProtoWriter()
        .writeVarint32(1, -5)
        .writeVarint64(2, Long.MIN_VALUE)
        .writeSInt32(3, -7)
        .writeFixed32(4, 0x12345678)
        .writeFixed64(5, -2L)
        .writeFloat(6, 1.5f)
        .writeDouble(7, -2.25)
        .writeBytes(8, new byte[] {1, 2, 3})
        .writeString(9, longText)
        .writeStringPair(10, new Pair<>("key", "é"))
        .writeMessage(11, info)
        .writeMessageWith(12, w -> w.writeString(1, "inner"))
        .writeRepeatedMessage(13, List.of(info, EMPTY.toBuilder().setKey("second").build()));

    ProtoReader r = new ProtoReader(writer.toByteBuffer());
    // Each value is preceded by readTag, which gives the field number, here 1 to 13 in writing
    // order.
    assertEquals(1, r.readTag());
    assertEquals(-5, r.readVarint32());
    assertEquals(2, r.readTag());
    assertEquals(Long.MIN_VALUE, r.readVarint64());
    assertEquals(3, r.readTag());
    assertEquals(-7, r.readSInt32());
    assertEquals(4, r.readTag());
    assertEquals(0x12345678, r.readFixed32());
    assertEquals(5, r.readTag());
    assertEquals(-2L, r.readFixed64());
    assertEquals(6, r.readTag());
    assertEquals(1.5f, r.readFloat(), 0f);
    assertEquals(7, r.readTag());
    assertEquals(-2.25, r.readDouble(), 0d);
    assertEquals(8, r.readTag());
    assertArrayEquals(new byte[] {1, 2, 3}, r.readBytes());
    assertEquals(9, r.readTag());
    assertEquals(longText, r.readString());
    assertEquals(10, r.readTag());
    assertEquals(new Pair<>("key", "é"), r.readStringPair());
    assertEquals(11, r.readTag());
    assertEquals(info, r.readMessage(EMPTY));
    assertEquals(12, r.readTag());
    // The message written with a field-1 string comes back with that string as its key.
    assertEquals("inner", r.readMessage(EMPTY).getKey());
    List<AppInfo> list = List.of();
    for (int i = 0; i < 2; i++) {
      assertEquals(13, r.readTag());
      // Called once per tagged occurrence; each call returns the list so far plus one element,
      // giving two entries after two tags.
      list = r.readRepeatedMessage(list, List.of(), EMPTY);
    }
    assertEquals(List.of(info, EMPTY.toBuilder().setKey("second").build()), list);
    assertEquals(false, r.isAtEnd());
  }

  @Test
  public void knownBytesAndEmptyFields() {
    // 0x08 is field 1 with wire type 0; 300 is written as its low seven bits 0x2c with the
    // continuation bit set (0xac), then 300 >> 7 = 2.
    assertArrayEquals(new byte[] {0x08, (byte) 0xac, 0x02}, bytes(new ProtoWriter().writeVarint64(1, 300)));
    // An empty string, empty bytes, a message with default values and a pair of empty strings all
    // write nothing.
    assertArrayEquals(new byte[0], bytes(new ProtoWriter()
        .writeString(1, "")
        .writeBytes(2, new byte[0])
        .writeMessage(3, EMPTY)
        .writeStringPair(4, new Pair<>("", ""))));
  }

  @Test
  public void malformedInputIsRefused() {
    ProtoReader wrongType = new ProtoReader(new ProtoWriter().writeVarint32(1, 1).toByteBuffer());
    wrongType.readTag();
    // Reading a string from a field written as a varint is refused.
    assertThrows(IllegalStateException.class, wrongType::readString);

    // Field number 0 is not a valid field number in the wire format.
    assertThrows(IllegalArgumentException.class, () -> reader(0x00).readTag());
    // 0x0f is field 1 with wire type 7, which the wire format does not define.
    assertThrows(IllegalArgumentException.class, () -> reader(0x0f).readTag());
    // A tenth byte above 1 carries the value past 64 bits, so the varint is refused.
    assertThrows(IllegalStateException.class,
        () -> reader(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0x02).readTag());

    ProtoReader pair = new ProtoReader(new ProtoWriter().writeMessageWith(1, w -> w.writeString(3, "z")).toByteBuffer());
    pair.readTag();
    // A string pair whose only field is number 3 is refused.
    assertThrows(IllegalStateException.class, pair::readStringPair);
  }

  @Test
  public void bitUtilAndWireFormat() {
    // The range is inclusive: bits 2, 3 and 4 give 4 + 8 + 16 = 28 = 0x1c, and 0 to 31 sets every
    // bit.
    assertEquals(0x1c, BitUtil.bitRangeMask(2, 4));
    assertEquals(-1, BitUtil.bitRangeMask(0, 31));
    // The result never falls below 1; otherwise it rounds up, so 5 gives 3, 8 gives 3 and 9 gives
    // 4.
    assertEquals(1, BitUtil.ceilLog2(0));
    assertEquals(1, BitUtil.ceilLog2(1));
    assertEquals(1, BitUtil.ceilLog2(2));
    assertEquals(3, BitUtil.ceilLog2(5));
    assertEquals(3, BitUtil.ceilLog2(8));
    assertEquals(4, BitUtil.ceilLog2(9));

    assertEquals(1, WireFormat.varintSize64(0));
    assertEquals(1, WireFormat.varintSize64(127));
    assertEquals(2, WireFormat.varintSize64(128));
    // A negative value uses all 64 bits, and at seven bits per byte that takes ten bytes.
    assertEquals(10, WireFormat.varintSize64(-1));
    assertEquals(5, WireFormat.MAX_VARINT32_BYTES);
    assertEquals(10, WireFormat.MAX_VARINT64_BYTES);
    assertEquals(7, WireFormat.TAG_TYPE_MASK);

    assertEquals(1, WireFormat.zigzagEncode32(-1));
    assertEquals(2, WireFormat.zigzagEncode32(1));
    // Zigzag maps -1 to 1 and 1 to 2; Integer.MIN_VALUE becomes 0xffffffff, held in a long so the
    // value stays non-negative.
    assertEquals(0xffffffffL, WireFormat.zigzagEncode32(Integer.MIN_VALUE));
    assertEquals(1, WireFormat.zigzagEncode64(-1));
    assertEquals(-1, WireFormat.zigzagDecode32(1));
    assertEquals(Integer.MIN_VALUE, WireFormat.zigzagDecode32(0xffffffffL));
  }
}
