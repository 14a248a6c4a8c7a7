/*
 * Converts an Android HPROF heap dump to the standard format in one streaming pass. convert checks
 * the header and writes the standard header with the same id size and timestamp. It then copies
 * each top-level record, passing the bodies of heap dump and heap dump segment records through
 * convertHeapDump. That method rewrites the body subrecord by subrecord into a memory buffer, so
 * each record length is recomputed before writing. typeSize and every id-sized copy depend on
 * idSize, which convert reads from the header before any heap dump body is handled.
 */
package com.renvalor.heaphero.parser.hprofconverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Rewrites an Android heap dump (HPROF "JAVA PROFILE 1.0.3") as a standard HPROF 1.0.2 dump:
 * Android's extra GC root kinds become "unknown" roots, heap-info records are dropped and
 * primitive arrays dumped without data get zero-filled data. Arguments: input file, output file.
 */
public class HprofConv {
	private static final String ANDROID_HEADER = "JAVA PROFILE 1.0.3";
	private static final String STANDARD_HEADER = "JAVA PROFILE 1.0.2";
	/**
	 * Top-level record tags whose bodies are made of heap subrecords.
	 */
	private static final int HEAP_DUMP = 0x0C, HEAP_DUMP_SEGMENT = 0x1C;
	/**
	 * Subrecord tags; convertHeapDump treats 0x89..0x90 as Android-only roots, ROOT_JNI_MONITOR
	 * among them.
	 */
	private static final int ROOT_UNKNOWN = 0xFF, CLASS_DUMP = 0x20, INSTANCE_DUMP = 0x21, OBJ_ARRAY_DUMP = 0x22,
			PRIM_ARRAY_DUMP = 0x23, HEAP_DUMP_INFO = 0xFE, PRIM_ARRAY_NODATA_DUMP = 0xC3, ROOT_JNI_MONITOR = 0x8E;
	/** Bytes after the object id of the standard roots 0x02..0x08 (0x01 carries a second id). */
	private static final int[] STANDARD_ROOT_EXTRA = { -1, -1, 8, 8, 4, 0, 4, 0, 8 };
	/** Sizes of the HPROF basic types 2..11; 0 stands for the id size. */
	private static final int[] TYPE_SIZES = { -1, -1, 0, -1, 1, 2, 4, 8, 1, 2, 4, 8 };

	/**
	 * Size of object ids, read from the header; every id-sized field and the id entry of
	 * TYPE_SIZES use it.
	 */
	private int idSize;

	public static void main(String[] args) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(args[0])));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[1])))) {
			new HprofConv().convert(in, out);
		}
	}

	private void convert(DataInputStream in, DataOutputStream out) throws IOException {
		// The header text is zero-terminated, so one byte more than the text is read; the
		// terminator's value itself is not checked.
		byte[] header = new byte[ANDROID_HEADER.length() + 1];
		in.readFully(header);
		// ISO-8859-1 maps each byte to one char, so the comparison is byte for byte.
		if (!new String(header, 0, ANDROID_HEADER.length(), StandardCharsets.ISO_8859_1).equals(ANDROID_HEADER)) {
			throw new IOException("Not an Android heap dump");
		}
		out.write(STANDARD_HEADER.getBytes(StandardCharsets.ISO_8859_1));
		out.write(0);
		// Id size, then the 8-byte timestamp, follow the header and are copied unchanged.
		idSize = in.readInt();
		out.writeInt(idSize);
		out.writeLong(in.readLong());
		int tag;
		// Each record is tag (u1), time (u4), length (u4) and body; read returns -1 only at a
		// clean end, while a stream ending inside a record makes readInt or readFully throw
		// EOFException.
		while ((tag = in.read()) != -1) {
			int time = in.readInt();
			// The whole body is buffered, so a heap dump segment must fit in memory.
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			if (tag == HEAP_DUMP || tag == HEAP_DUMP_SEGMENT) {
				body = convertHeapDump(body);
			}
			out.write(tag);
			out.writeInt(time);
			// The length is taken from the converted body, because dropped heap-info records
			// shrink it and zero-filled arrays grow it.
			out.writeInt(body.length);
			out.write(body);
		}
	}

	private byte[] convertHeapDump(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		// Output starts sized to the input and grows as needed.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(body.length);
		DataOutputStream out = new DataOutputStream(bytes);
		int tag;
		while ((tag = in.read()) != -1) {
			if (tag == HEAP_DUMP_INFO) {
				// Heap-info subrecord: 4 bytes plus one id, consumed without any output.
				skip(in, 4 + idSize);
			} else if (tag == ROOT_UNKNOWN || (tag >= 0x01 && tag <= 0x08)) {
				out.write(tag);
				// Each standard root is its object id plus extra bytes: 0x01 has a second id,
				// ROOT_UNKNOWN has none, and the others take theirs from STANDARD_ROOT_EXTRA. For
				// example, tag 0x02 with 4-byte ids copies 4 + 8 = 12 bytes.
				copy(in, out, idSize + (tag == 0x01 ? idSize : tag == ROOT_UNKNOWN ? 0 : STANDARD_ROOT_EXTRA[tag]));
			} else if (tag >= 0x89 && tag <= 0x90) {
				// Android-only roots: interned string, finalizing, debugger, reference cleanup, VM
				// internal, JNI monitor, unreachable
				out.write(ROOT_UNKNOWN);
				// Only the object id is kept under ROOT_UNKNOWN; the JNI monitor root's 8 further
				// bytes are skipped, and the other Android roots have none.
				copy(in, out, idSize);
				skip(in, tag == ROOT_JNI_MONITOR ? 8 : 0);
			} else if (tag == CLASS_DUMP) {
				out.write(tag);
				// Class id, stack trace serial (4), superclass, loader, signers, protection domain
				// and two reserved ids, then instance size (4): 7 ids plus 8 bytes.
				copy(in, out, 7 * idSize + 8);
				// Constant pool entries are a u2 index, a type byte, and a value whose width
				// typeSize derives from that byte; the count is copied too.
				int constants = copyU2(in, out);
				for (int i = 0; i < constants; i++) {
					copy(in, out, 2);
					copy(in, out, typeSize(copyU1(in, out)));
				}
				// Static fields: a name id, a type byte and a value of that type.
				int statics = copyU2(in, out);
				for (int i = 0; i < statics; i++) {
					copy(in, out, idSize);
					copy(in, out, typeSize(copyU1(in, out)));
				}
				// Instance field descriptors are a name id and a type byte each, so count ×
				// (idSize + 1) bytes.
				copy(in, out, copyU2(in, out) * (idSize + 1));
			} else if (tag == INSTANCE_DUMP) {
				out.write(tag);
				// Object id, stack serial and class id: 2 ids plus 4 bytes, followed by the field
				// data length.
				copy(in, out, 2 * idSize + 4);
				int n = in.readInt();
				out.writeInt(n);
				// Instance field data is copied as raw bytes; its layout needs no rewrite.
				copy(in, out, n);
			} else if (tag == OBJ_ARRAY_DUMP) {
				out.write(tag);
				// Array id and stack serial come first; after the element count come the class id
				// and one id per element, so 3 elements with 4-byte ids take 4 + 12 = 16 bytes.
				copy(in, out, idSize + 4);
				int n = in.readInt();
				out.writeInt(n);
				// The long cast keeps n × idSize out of int arithmetic.
				copy(in, out, idSize + (long) n * idSize);
			} else if (tag == PRIM_ARRAY_DUMP || tag == PRIM_ARRAY_NODATA_DUMP) {
				// Both array kinds are written as PRIM_ARRAY_DUMP, so the output never contains
				// the no-data tag.
				out.write(PRIM_ARRAY_DUMP);
				copy(in, out, idSize + 4);
				int n = in.readInt();
				out.writeInt(n);
				int type = copyU1(in, out);
				if (tag == PRIM_ARRAY_DUMP) {
					copy(in, out, (long) n * typeSize(type));
				} else {
					// Zero bytes take the place of the values the no-data record leaves out: 10
					// ints give 40 bytes.
					out.write(new byte[n * typeSize(type)]);
				}
			} else {
				// Any other tag stops the conversion, since its length is unknown and the rest of
				// the body could not be parsed.
				throw new IOException("Unknown heap dump record " + tag);
			}
		}
		// Flushing before reading the buffer puts every write into the returned bytes.
		out.flush();
		return bytes.toByteArray();
	}

	private int typeSize(int type) throws IOException {
		// Valid types are 2 and 4..11: type 10 gives 4 bytes, and type 2 gives idSize.
		if (type < 2 || type >= TYPE_SIZES.length || TYPE_SIZES[type] < 0) {
			throw new IOException("Unknown value type " + type);
		}
		return TYPE_SIZES[type] == 0 ? idSize : TYPE_SIZES[type];
	}

	private static void copy(DataInputStream in, DataOutputStream out, long n) throws IOException {
		// The buffer is at most 64 KiB, so large arrays stream in chunks; for n = 0 the buffer is
		// empty and the loop does not run.
		byte[] buffer = new byte[(int) Math.min(n, 65536)];
		while (n > 0) {
			int len = (int) Math.min(n, buffer.length);
			in.readFully(buffer, 0, len);
			out.write(buffer, 0, len);
			n -= len;
		}
	}

	private static int copyU1(DataInputStream in, DataOutputStream out) throws IOException {
		// Unsigned reads let the returned count or type serve directly as a loop bound or table
		// index.
		int v = in.readUnsignedByte();
		out.write(v);
		return v;
	}

	private static int copyU2(DataInputStream in, DataOutputStream out) throws IOException {
		int v = in.readUnsignedShort();
		out.writeShort(v);
		return v;
	}

	private static void skip(DataInputStream in, int n) throws IOException {
		// skipBytes may stop short at end of stream; a shortfall becomes an EOFException, so a
		// truncated subrecord fails instead of being silently cut.
		if (in.skipBytes(n) != n) {
			throw new EOFException();
		}
	}
}
