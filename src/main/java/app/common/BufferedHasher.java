package app.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import app.function.WriterAction;

/**
 * Mixes input in 8-byte blocks into a 4 KiB buffer that is handed
 * to the consumer each time it fills up.
 */
public final class BufferedHasher
{
	public final ByteBuffer buffer;
	public final WriterAction consumer;
	public long bytesWritten;
	
	public BufferedHasher(WriterAction consumer) {
		this.consumer = consumer;
		// The first 8 bytes hold two random words that key every mixing round.
		this.buffer = ByteBuffer.allocate(4 * 1024).order(ByteOrder.LITTLE_ENDIAN);
		ThreadLocalRandom rnd = ThreadLocalRandom.current();
		for (int i = 0; i < 2; i++) {
			buffer.putInt(rnd.nextInt() * 0x61c88647);
		}
	}
	
	public final void putString(String str) {
		byte[] chars = str.getBytes(StandardCharsets.UTF_8);
		putBuffer(ByteBuffer.wrap(chars,0, chars.length).order(ByteOrder.LITTLE_ENDIAN));
	}
	
	public final void putBuffer(ByteBuffer buf) {
		if (!buf.hasRemaining()) {
			// Empty input is replaced by one fixed 8-byte block, so it still mixes a block.
			buf = ByteBuffer.allocate(Long.BYTES)
				.order(ByteOrder.LITTLE_ENDIAN)
				.putLong(0, 7046029254386353131L);
		} else if (buf.order() != ByteOrder.LITTLE_ENDIAN) {
			// Reads from a little-endian duplicate, so the caller's buffer keeps its byte order
			// and position.
			buf = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		}
		int k0, k1;
		for (ByteBuffer b = buffer;;) {
			if (!b.hasRemaining()) {
				// The buffer is only full after at least one block was mixed since the last flush.
				if (bytesWritten != 0) {
					b.flip();
					consumer.accept(b);
					b.clear();
					// re-key from the words at the start of the flushed buffer
					for (int i = 0; i < 2; i++)
						b.putInt(b.getInt(i * Integer.BYTES) * 0x61c88647);
					bytesWritten = 0;
				}
			}
			// The position stays a multiple of 8 in a 4096-byte buffer, so at least 8 bytes are
			// free here. A short tail plus its zero byte fits, and those bytes are read back as
			// the block.
			if (buf.remaining() < Long.BYTES) {
				int p = b.position();
				b.put(buf).put(((byte)0));
				b.position(p);
				k0 = b.getInt(p);
				k1 = b.getInt(p + Integer.BYTES);
			} else {
				k0 = buf.getInt();
				k1 = buf.getInt();
			}
			// two mixing rounds keyed by the buffer's first two words
			int sum = b.getInt(0) * 0x61c88647 ^ b.getInt(Integer.BYTES) * 0x61c88647;
			k0+= (k1<<4 ^ k1>>>5) + k1 ^ b.getInt((sum & 1) * Integer.BYTES) + sum;
			k1+= (k0<<4 ^ k0>>>5) + k0 ^ b.getInt((sum >>> 11 & 1) * Integer.BYTES) + sum;
			b.putInt(k0).putInt(k1);
			bytesWritten+= Long.BYTES;
			if (!buf.hasRemaining()) break;
		}
	}
}
