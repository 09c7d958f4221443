/*
 * Builds protobuf wire-format bytes in one little-endian ByteBuffer, which ensureCapacity replaces
 * with a larger copy when room runs short. Nested messages are written in place:
 * reserveLengthPrefix leaves a gap, the body is written after it, and finishLengthDelimited writes
 * tag and length into the gap and moves the body down behind them. toByteBuffer returns what was
 * written and rewinds the writer.
 */
package app.compat;

import android.util.Pair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import app.function.WriterAction;
import com.google.common.base.Preconditions;

/**
 * Builds messages in the protobuf wire format.
 */
public final class ProtoWriter {
    private ByteBuffer buffer;

    /**
     * 创建一个PB二进制构造器
     */
    public ProtoWriter() {
        this.buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns where the gap starts; finishLengthDelimited recomputes the body start from it with
     * the same 2 × MAX_VARINT32_BYTES width, so both must agree, and nested reservations must
     * finish innermost first.
     */
    private int reserveLengthPrefix(int off, int len, int size) {
        Objects.checkFromIndexSize(off, len, size);
        // 预留2L个字节（空间）给Tag和Length Prefix
        final int L = WireFormat.MAX_VARINT32_BYTES;
        // 空间不足时先扩容
        this.ensureCapacity(L + L);
        // 待写入的起点位置
        final int start = this.buffer.position();
        // 直接把起点后挪2L个字节，先跳过Prefix填充，并记录起点位置等末尾再反而填充Prefix
        ((Buffer) this.buffer).position(start + L + L);
        // 返回Prefix写入的起点位置
        return start;
    }

    /**
     * Grows only when fewer than L bytes remain, to max(cap * 2 + 1, cap + L); for example, 64
     * with L 10 gives 129. Copying the written bytes keeps the position, and addExact throws on
     * int overflow.
     */
    private ByteBuffer ensureCapacity(int L) {
        if (this.buffer.remaining() >= L) {
            return this.buffer;
        }
        final int cap = this.buffer.capacity();
        // 扩充：max(cap * 2 + 1, cap + L)
        return this.buffer = ByteBuffer.allocate(Math.max(cap * 2 + 1, Math.addExact(cap, L)))
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((ByteBuffer) ((Buffer) this.buffer).flip());
    }

    /**
     * 完成PB消息写入
     *
     * @param number Field Number
     * @param start  起点
     */
    private void finishLengthDelimited(int number, int start) {
        // 预留的PrefixLength字节数
        final int L = WireFormat.MAX_VARINT32_BYTES;
        // Top偏移量
        final int bodyStart = start + L + L;
        // 实际消息长度 = 工作缓冲区的当前位置 - Top偏移量
        final int len = this.buffer.position() - bodyStart;
        // 实际消息长度为0时，则不写任何内容，直接回到起点位置（相当于只初始化写入点位置）
        if (len == 0) {
            // 重置写入点位置
            ((Buffer) this.buffer).position(start);
            // An empty nested message, or a string pair with two empty strings, thus leaves no
            // bytes, not even a tag.
            return;
        }
        // 构造一个独立的工作缓冲区的切片视图
        final ByteBuffer body = (ByteBuffer) ((Buffer) this.buffer.duplicate())
                // 定位到Top偏移量
                .position(bodyStart)
                // 限制视图从Top偏移量到实际消息长度
                .limit(bodyStart + len);

        ((Buffer) this.buffer).position(start); // 重置回起点位置
        // body still views the old array, so the body survives if writing the tag or length
        // reallocates. Without reallocation, the destination starts before the source in the same
        // array.
        this.writeTag(number, 2) // 写入Field Number和Wire Type
                .writeRawVarint64(len) // 写入Payload Length
                // 把写入好Length Prefix前缀的消息主体导入工作缓冲区中去并拼接上
                .buffer.put(body);
    }

    /**
     * Emits 7-bit groups low first, with the high bit set on all but the last byte: 300 becomes
     * 0xAC 0x02. The unsigned compare treats negatives as large, so they take MAX_VARINT64_BYTES
     * bytes.
     */
    final ProtoWriter writeRawVarint64(long value) {
        final ByteBuffer buffer = this.ensureCapacity(WireFormat.MAX_VARINT64_BYTES);
        for (int i = 0; i < WireFormat.MAX_VARINT64_BYTES; i++) {
            if (Long.compareUnsigned(value, 128L) < 0) {
                buffer.put((byte) (value & 0xffL));
                break;
            } else {
                buffer.put((byte) ((value & 0x7fL) | 0x80L));
                value >>>= 7;
            }
        }
        return this;
    }

    final ProtoWriter writeTag(int number, int type) {
        Preconditions.checkArgument(number >= 1 && number <= WireFormat.MAX_FIELD_NUMBER);
        // The key is the number shifted past TAG_TYPE_BITS, with the wire type in the low bits;
        // only the number is checked.
        return this.writeRawVarint64(Integer.toUnsignedLong((number << WireFormat.TAG_TYPE_BITS) | type));
    }

    /**
     * The returned view shares the array; after clear, later writes overwrite it, so consume or
     * copy it before writing again.
     */
    public ByteBuffer toByteBuffer() {
        final ByteBuffer buffer = (ByteBuffer) ((Buffer) this.buffer.duplicate()).flip();
        ((Buffer) this.buffer).clear();
        return buffer;
    }

    public ProtoWriter writeBytes(int field_number, byte[] value) {
        return this.writeBytes(field_number, value, 0, value.length);
    }

    public ProtoWriter writeBytes(int field_number, byte[] value, int off, int len) {
        return this.writeBytes(field_number, ByteBuffer.wrap(value, off, len));
    }

    public ProtoWriter writeBytes(int field_number, ByteBuffer value) {
        // Empty payloads emit nothing, not even the tag, so empty byte arrays and strings are left
        // out.
        if (!value.hasRemaining()) {
            return this;
        }
        // 预留的PrefixLength字节数
        final int L = WireFormat.MAX_VARINT64_BYTES;
        // 预留Prefix的缓冲空间
        this.ensureCapacity(L + L + value.remaining());
        // 立即开始写入Prefix
        this.writeTag(field_number, 2) // 写入Field Number和Wire Type
                .writeRawVarint64(value.remaining()) // 写入Payload Length
                .buffer.put(value); // 写入Payload Data
        // put drained value, so a passed ByteBuffer comes back with nothing remaining.
        return this;
    }

    public ProtoWriter writeDouble(int field_number, double value) {
        return this.writeFixed64(field_number, Double.doubleToLongBits(value));
    }

    public ProtoWriter writeFloat(int field_number, float value) {
        return this.writeFixed32(field_number, Float.floatToIntBits(value));
    }

    public ProtoWriter writeFixed32(int field_number, int value) {
        this.ensureCapacity(WireFormat.MAX_VARINT64_BYTES + Integer.BYTES);
        this.writeTag(field_number, 5)
                .buffer.putInt(value);
        return this;
    }

    public ProtoWriter writeFixed64(int field_number, long value) {
        this.ensureCapacity(WireFormat.MAX_VARINT64_BYTES + Long.BYTES);
        this.writeTag(field_number, 1)
                .buffer.putLong(value);
        return this;
    }

    public ProtoWriter writeSInt32(int field_number, int value) {
        // ZigZag keeps small values of either sign short: -1 becomes 1 and 1 becomes 2.
        return this.writeVarint64(field_number, WireFormat.zigzagEncode32(value));
    }

    public ProtoWriter writeMessage(int field_number, SerializableMessage value) {
        // Trace with start 20 and MAX_VARINT32_BYTES 5: the body starts at 30. If it ends at 33,
        // the finish rewinds to 20, writes key (1 << 3) | 2 = 10 for field 1 and length 3, one
        // byte each, and moves the body to 22, ending at 25.
        int start = this.reserveLengthPrefix(0, 1, 1);
        value.writeTo(this);
        this.finishLengthDelimited(field_number, start);
        return this;
    }

    public ProtoWriter writeMessageWith(int field_number, WriterAction<ProtoWriter> block) {
        int start = this.reserveLengthPrefix(0, 1, 1);
        block.accept(this);
        this.finishLengthDelimited(field_number, start);
        return this;
    }

    public ProtoWriter writeRepeatedMessage(int field_number, Iterable<? extends SerializableMessage> value) {
        for (SerializableMessage element : value) {
            this.writeMessage(field_number, element);
        }
        return this;
    }

    public ProtoWriter writeVarint32(int field_number, int value) {
        // Unsigned widening keeps a negative int at five bytes; -1 goes out as 0xFFFFFFFF, not as
        // a 64-bit -1.
        return this.writeVarint64(field_number, Integer.toUnsignedLong(value));
    }

    public ProtoWriter writeVarint64(int field_number, long value) {
        this.ensureCapacity(WireFormat.MAX_VARINT64_BYTES + WireFormat.MAX_VARINT64_BYTES);
        return this.writeTag(field_number, 0).writeRawVarint64(value);
    }

    public ProtoWriter writeString(int field_number, String value) {
        return this.writeBytes(field_number, value.getBytes(StandardCharsets.UTF_8));
    }

    public ProtoWriter writeStringPair(int field_number, Pair<String, String> value) {
        int start = this.reserveLengthPrefix(0, 1, 1);
        // The key goes in field 1 and the value in field 2 of the nested entry; an empty string
        // drops its field.
        this.writeString(1, value.first)
                .writeString(2, value.second)
                .finishLengthDelimited(field_number, start);
        return this;
    }
}
