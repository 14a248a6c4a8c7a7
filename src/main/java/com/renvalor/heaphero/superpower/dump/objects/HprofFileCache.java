/*
 * Reads are served from the mapped chunks: readU1 is the bounds-checked single-byte path, and
 * readInt and readBytes take one absolute read from a chunk when the value lies inside it, else
 * rebuild it byte by byte through readU1. Wider reads (readLong, readId) are built from readInt.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * The HPROF file mapped into memory in chunks of 1 GB; object data is read from it on demand, so
 * the heap model keeps only object positions. Values are big-endian, as HPROF writes them.
 * Reading past the end throws IndexOutOfBoundsException.
 */
public class HprofFileCache {
	private static final int CHUNK_BITS = 30;
	private static final long CHUNK_SIZE = 1L << CHUNK_BITS;
	private static final int CHUNK_MASK = (int) (CHUNK_SIZE - 1);

	public final long size;
	private final FileChannel channel;
	private final MappedByteBuffer[] chunks;

	public HprofFileCache(File file) throws IOException {
		channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
		size = channel.size();
		// Rounds up, so a 2.5 GB file gets 3 chunks and an empty file gets none.
		chunks = new MappedByteBuffer[(int) ((size + CHUNK_SIZE - 1) >>> CHUNK_BITS)];
		for (int i = 0; i < chunks.length; i++) {
			long start = (long) i << CHUNK_BITS;
			// Only the last chunk can be shorter than CHUNK_SIZE.
			chunks[i] = channel.map(FileChannel.MapMode.READ_ONLY, start, Math.min(CHUNK_SIZE, size - start));
		}
	}

	public int readU1(long pos) {
		if (pos < 0 || pos >= size) {
			throw new IndexOutOfBoundsException("Position " + pos + " is beyond the end of the file (" + size + " bytes)");
		}
		// The high bits of pos pick the chunk and the low 30 bits give the offset within it.
		return chunks[(int) (pos >>> CHUNK_BITS)].get((int) pos & CHUNK_MASK) & 0xff;
	}

	public int readU2(long pos) {
		return (readU1(pos) << 8) | readU1(pos + 1);
	}

	public int readInt(long pos) {
		int off = (int) pos & CHUNK_MASK;
		MappedByteBuffer chunk = pos >= 0 && pos + 4 <= size ? chunks[(int) (pos >>> CHUNK_BITS)] : null;
		// A value that straddles two chunks, e.g. off = CHUNK_SIZE - 2, fails this test and is
		// assembled from single bytes.
		if (chunk != null && off + 4 <= chunk.limit()) {
			return chunk.getInt(off);
		}
		return (readU2(pos) << 16) | readU2(pos + 2);
	}

	public long readLong(long pos) {
		// The mask stops the low int's sign bit from spreading into the high 32 bits.
		return ((long) readInt(pos) << 32) | (readInt(pos + 4) & 0xffffffffL);
	}

	public long readId(long pos, int idSize) {
		// Four-byte ids are widened as unsigned.
		return idSize == 4 ? readInt(pos) & 0xffffffffL : readLong(pos);
	}

	public void readBytes(long pos, byte[] dst) {
		int off = (int) pos & CHUNK_MASK;
		MappedByteBuffer chunk = pos >= 0 && pos + dst.length <= size ? chunks[(int) (pos >>> CHUNK_BITS)] : null;
		if (chunk != null && off + dst.length <= chunk.limit()) {
			chunk.get(off, dst);
			return;
		}
		for (int i = 0; i < dst.length; i++) {
			dst[i] = (byte) readU1(pos + i);
		}
	}

	public String getDebugInfo() {
		return "file " + size + " bytes mapped in " + chunks.length + " chunk(s)";
	}

	public void close() {
		try {
			channel.close();
		} catch (IOException e) {
			// the mapping stays readable after the channel is closed
		}
	}
}
