/*
 * Decodes a whole stream into one byte array. Single-stream formats go through read with a stream
 * constructor as the Opener, tar and tgz go through readEntries, and zip has its own loop. Each
 * path closes the stream it builds, which also closes the caller's stream. Every path returns null
 * on failure, so callers must check for null, and the whole output sits in memory.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uncompresses into memory and returns the bytes; archive entries are joined one after the other.
 * A failure is logged and gives null.
 */
public class HttpUncompressUtilMemory implements HttpUncompressUtil {

	private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtilMemory.class);

	/**
	 * Lets read take a constructor such as GZIPInputStream::new. Those constructors throw
	 * IOException, so a java.util.function.Function could not hold them.
	 */
	private interface Opener {
		InputStream open(InputStream iStream) throws IOException;
	}

	private static byte[] read(String format, InputStream iStream, Opener opener) {
		// An exception from open, such as a bad header, reaches the same catch as a read error and
		// also gives null.
		try (InputStream is = opener.open(iStream)) {
			return IOUtils.toByteArray(is);
		} catch (Exception e) {
			s_logger.error("Failed to uncompress " + format + " format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	private static byte[] readEntries(String format, ArchiveInputStream<?> ais) {
		// Binding ais as the resource closes the archive stream on every path, including failures.
		try (ArchiveInputStream<?> is = ais) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each getNextEntry positions the stream at that entry's data, and the copy stops at
			// the entry's end. The loop therefore appends entries in archive order with no
			// separator: files of 3 and 5 bytes give 8 bytes.
			while (is.getNextEntry() != null) {
				IOUtils.copy(is, out);
			}
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress " + format + " format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public byte[] uncompressZip(InputStream iStream) {
		try (ZipInputStream zis = new ZipInputStream(iStream)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Same joining as readEntries. Directory entries carry no data, so they add no bytes.
			while (zis.getNextEntry() != null) {
				IOUtils.copy(zis, out);
			}
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public byte[] uncompressGZ(InputStream iStream) {
		return read("GZ", iStream, GZIPInputStream::new);
	}

	@Override
	public byte[] uncompressXZ(InputStream iStream) {
		return read("XZ", iStream, XZCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressZ(InputStream iStream) {
		return read("Z", iStream, ZCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressLZMA(InputStream iStream) {
		return read("LZMA", iStream, LZMACompressorInputStream::new);
	}

	@Override
	public byte[] uncompressDEFLATE(InputStream iStream) {
		return read("Deflate", iStream, DeflateCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressSZ(InputStream iStream) {
		// The framed reader expects the Snappy framing format, not raw Snappy blocks.
		return read("Snappy", iStream, FramedSnappyCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressLZ4(InputStream iStream) {
		// The framed reader expects the LZ4 frame format, not raw LZ4 blocks.
		return read("LZ4", iStream, FramedLZ4CompressorInputStream::new);
	}

	@Override
	public byte[] uncompressBZ2(InputStream iStream) {
		return read("BZip2", iStream, BZip2CompressorInputStream::new);
	}

	@Override
	public byte[] uncompressZSTD(InputStream iStream) {
		return read("ZSTD", iStream, ZstdCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressTAR(InputStream iStream) {
		return readEntries("tar", new TarArchiveInputStream(iStream));
	}

	@Override
	public byte[] uncompressTGZ(InputStream iStream) {
		// The GzipCompressorInputStream constructor reads the gzip header and can throw
		// IOException before readEntries runs, so it needs this try.
		try {
			return readEntries("tgz", new TarArchiveInputStream(new GzipCompressorInputStream(iStream)));
		} catch (Exception e) {
			s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
