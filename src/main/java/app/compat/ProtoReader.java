package app.compat;

import android.os.Build;
import android.util.Pair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Preconditions;

/**
 * readTag must come before each field read. Every typed read checks the remembered wire type and
 * then clears it, so a field's value can be read only once.
 */
public final class ProtoReader {
    public ProtoReader(ByteBuffer buffer) {
        // A big-endian buffer is read through a slice, leaving the caller's position untouched; a
        // little-endian buffer is used as is and advanced.
        this.buffer = buffer.order() == ByteOrder.LITTLE_ENDIAN ? buffer : buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
        // -1 means no tag is pending.
        this.lastWireType = -1;
    }

    private final ByteBuffer buffer;
    int lastWireType;

    final long readRawVarint64() {
        // Input that ends mid-varint throws BufferUnderflowException.
        int b = this.buffer.get() & 0xff;
        if (b < 0x80) {
            return b;
        } else {
            long varint = b & 0x7f;
            // At most 10 bytes. The tenth carries only the top bit of the 64-bit value, so it may
            // be 0 or 1.
            for (int i = 1; i < WireFormat.MAX_VARINT64_BYTES; i++) {
                b = this.buffer.get() & 0xff;
                varint |= (long) (b & 0x7f) << (i * 7);
                if (b >= 0x80) {
                    continue;
                } else if (i == WireFormat.MAX_VARINT64_BYTES - 1 && b >= 0x2) {
                    break;
                }
                return varint;
            }
            // Reached by a tenth byte with its continuation bit set or a tenth byte above 1.
            throw new IllegalStateException("malformed varint");
        }
    }

    public boolean isAtEnd() {
        // True while bytes remain; readStringPair loops on it.
        return this.buffer.hasRemaining();
    }

    public void skipField() {
        // Wire types 3 and 4, and a call with no pending tag, throw.
        switch (this.lastWireType) {
            case 0:
                this.readRawVarint64();
                return;
            case 1:
                this.readFixed64();
                return;
            case 2:
                this.readLengthDelimited();
                return;
            case 5:
                this.readFixed32();
                return;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Reads a length-delimited field and copies its content into a new byte array.
     */
    public byte[] readBytes() {
        ByteBuffer buffer = this.readLengthDelimited();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    public ByteBuffer readLengthDelimited() {
        Preconditions.checkState(this.lastWireType == 2);
        this.lastWireType = -1;
        long length = this.readRawVarint64();
        int size;
        try {
            // Lengths past Integer.MAX_VALUE, including those read as negative longs, become -1
            // and fail the check below.
            size = Math.toIntExact(length);
        } catch (ArithmeticException e) {
            size = -1;
        }
        Preconditions.checkArgument(size >= 0, "malformed length: %s", length);
        // INVARIANT: size >= 0
        ByteBuffer result;
        // ByteBuffer.slice(int, int) exists from API 34; older releases use a duplicate with a
        // narrowed limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            result = this.buffer.slice(this.buffer.position(), size);
        } else {
            // Casting to Buffer binds to the position and limit methods present on every Android
            // release, not the ByteBuffer overrides of newer Java.
            result = ((ByteBuffer) ((Buffer) this.buffer.duplicate()).limit(this.buffer.position() + size)).slice();
        }
        ((Buffer) this.buffer).position(this.buffer.position() + result.remaining());
        // Slices start big-endian, but nested readers and fixed-width reads need little-endian.
        return result.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads a fixed 64-bit field as a double.
     */
    public double readDouble() {
        return Double.longBitsToDouble(readFixed64());
    }

    /**
     * Reads a fixed 32-bit field as a float.
     */
    public float readFloat() {
        return Float.intBitsToFloat(readFixed32());
    }

    /**
     * Reads a fixed 32-bit field; the last read tag must have wire type 5.
     */
    public int readFixed32() {
        Preconditions.checkState(this.lastWireType == 5);
        this.lastWireType = -1;
        return this.buffer.getInt();
    }

    /**
     * Reads a fixed 64-bit field; the last read tag must have wire type 1.
     */
    public long readFixed64() {
        Preconditions.checkState(this.lastWireType == 1);
        this.lastWireType = -1;
        return this.buffer.getLong();
    }

    /**
     * Reads a signed 32-bit ZigZag-encoded varint field.
     */
    public int readSInt32() {
        // Only the low 32 bits are decoded; higher bits are dropped.
        return WireFormat.zigzagDecode32(readVarint64());
    }

    /**
     * Reads a length-delimited field and merges it into {@code defaultInstance}.
     */
    public <M extends SerializableMessage> M readMessage(M defaultInstance) {
        // The nested reader sees only this field's bytes, so a message cannot read past its own
        // length.
        return (M) defaultInstance.mergeFrom(new ProtoReader(this.readLengthDelimited()));
    }

    /**
     * Reads a message and adds it to {@code existingList}. If {@code existingList} is the same
     * object as {@code existingListCompat}, a new list is created instead and the message is
     * added to that one.
     *
     * @return a list with the read message added
     */
    public <M extends SerializableMessage> List<M> readRepeatedMessage(
            List<M> existingList, List<M> existingListCompat, M defaultInstance) {
        // The compat list is never added to; callers must store the returned list.
        List<M> list =
                existingList == existingListCompat
                        ? new ArrayList<>(1)
                        : existingList;
        list.add(readMessage(defaultInstance));
        return list;
    }

    /**
     * Reads a field key, remembers its wire type and returns its field number.
     */
    public int readTag() {
        long key = this.readRawVarint64();
        int wireType = (int) (key & WireFormat.TAG_TYPE_MASK);
        // Example: key 0x0A is field 1, wire type 2.
        int fieldNumber = (int) (key >>> WireFormat.TAG_TYPE_BITS);
        // Keys above 32 bits, field number 0, or wire types 6 and 7 throw
        // IllegalArgumentException.
        Preconditions.checkArgument(Long.compareUnsigned(key, Integer.toUnsignedLong(-1)) <= 0
                && wireType >= 0 && wireType <= 5
                && fieldNumber >= 1 && fieldNumber <= WireFormat.MAX_FIELD_NUMBER, "malformed key: %s", key);
        this.lastWireType = wireType;
        return fieldNumber;
    }

    /**
     * Reads a varint field and keeps its lower 32 bits.
     */
    public int readVarint32() {
        // writeVarint32 writes -1 as five bytes (0xFFFFFFFF), and this reads it back as -1.
        return (int) (this.readVarint64() & 0xFFFFFFFFL);
    }

    /**
     * Reads a varint field; the last read tag must have wire type 0.
     */
    public long readVarint64() {
        Preconditions.checkState(this.lastWireType == 0);
        this.lastWireType = -1;
        return this.readRawVarint64();
    }

    /**
     * Reads a length-delimited field as a UTF-8 string.
     */
    public String readString() {
        return StandardCharsets.UTF_8.decode(this.readLengthDelimited()).toString();
    }

    public Pair<String, String> readStringPair() {
        ProtoReader reader = new ProtoReader(this.readLengthDelimited());
        // A missing key stays empty; a repeated key keeps its last value.
        String k = "";
        String v = "";
        while (reader.isAtEnd()) {
            switch (reader.readTag()) {
                case 1:
                    k = reader.readString();
                    break;
                case 2:
                    v = reader.readString();
                    break;
                default:
                    // Field numbers other than 1 and 2 throw instead of being skipped.
                    throw new IllegalStateException("unexpected tag");
            }
        }
        return new Pair<>(k, v);
    }

}
