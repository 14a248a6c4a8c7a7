/*
 * Implements every decompression method by wrapping the incoming stream in the matching JDK or
 * Commons Compress decoder and copying it, 1 KB at a time, into the single file named at
 * construction. Every method returns null, so the output exists only on disk. Each call reopens
 * filePath without append, overwriting any earlier result. Failures are logged and rethrown as
 * IllegalStateException with the cause attached. Try-with-resources closes the decoder and the
 * file, and closing the decoder also closes the caller's stream.
 */
package com.renvalor.util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUncompressUtilFile implements HttpUncompressUtil {
	
	/**
	 * Log output appears under the interface's name rather than this class's name.
	 */
	private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtil.class);
	/**
	 * This is the destination of every method and is never validated. A bad path fails inside each
	 * try when FileOutputStream opens it.
	 */
	private String filePath;
	
	public HttpUncompressUtilFile(String filePath) {
		this.filePath = filePath;
	}
	
	/**
	 * Extract the given Zipped input stream file
	 */
	@Override
	public byte[] uncompressZip(InputStream iStream) {
		s_logger.info("uncompressed zip file path: " + filePath);
		// The output file is opened before any entry is read, so it is created empty even if the
		// stream holds no entries.
		try (ZipInputStream zis = new ZipInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			//get the zipped file list entry  
			ZipEntry ze = zis.getNextEntry();  
			byte[] buffer = new byte[1024];  
			// Every entry, directory entries included, is appended to the same file with no
			// separator, so a multi-entry zip yields the entries' contents end to end. Entry names
			// are never used.
			while(ze!=null){  
				int len;  
				// read returns -1 at the end of the current entry, not of the whole archive, so
				// the outer loop then advances to the next entry.
				while ((len = zis.read(buffer)) != -1) {  
					out.write(buffer, 0, len);  
				}  
				ze = zis.getNextEntry();  
			}  
			s_logger.info("File uncompressed successfully!");
		} catch (Exception e) {
			s_logger.error("Failed to uncompress zip format: "+ ExceptionUtil.getDetails(e));
			// Wrapping the failure in an unchecked exception keeps the interface signatures free
			// of throws clauses while still passing the cause on.
			throw new IllegalStateException("Failed to uncompress zip format", e);
		}

		// The result is the file at filePath, not this return value.
		return null;
	}

	@Override
	public byte[] uncompressGZ(InputStream iStream) {
		// GZIPInputStream reads the gzip header in its constructor, before the output resource is
		// opened. A non-gzip stream therefore fails here and leaves any existing file at filePath
		// untouched.
		try (GZIPInputStream gis = new GZIPInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = gis.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress GZ format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress GZ format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressXZ(InputStream iStream) {
		// The XZ, Z, LZMA, Deflate, Snappy, LZ4, BZip2 and ZSTD methods all share this copy loop;
		// only the Commons Compress decoder and the log text differ.
		try (XZCompressorInputStream xzis = new XZCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = xzis.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress XZ format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress XZ format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressZ(InputStream iStream) {
		try (ZCompressorInputStream zis = new ZCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = zis.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress Z format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress Z format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressLZMA(InputStream iStream) {
		try (LZMACompressorInputStream lzmais = new LZMACompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = lzmais.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress LZMA format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress LZMA format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressDEFLATE(InputStream iStream) {
		try (DeflateCompressorInputStream deflateis = new DeflateCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = deflateis.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress Deflate format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress Deflate format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressSZ(InputStream iStream) {
		// Expects the framed Snappy format, not raw Snappy blocks.
		try (FramedSnappyCompressorInputStream szis = new FramedSnappyCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = szis.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress Snappy format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress Snappy format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressLZ4(InputStream iStream) {
		// Expects the LZ4 frame format, not raw LZ4 blocks.
		try (FramedLZ4CompressorInputStream lz4is = new FramedLZ4CompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = lz4is.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress LZ4 format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress LZ4 format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressBZ2(InputStream iStream) {
		try (BZip2CompressorInputStream bz2is = new BZip2CompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = bz2is.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress BZip2 format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress BZip2 format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressZSTD(InputStream iStream) {
		try (ZstdCompressorInputStream zstdis = new ZstdCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];  
			int len;  
			while((len = zstdis.read(buffer)) != -1){  
				out.write(buffer, 0, len);  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress ZSTD format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress ZSTD format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressTAR(InputStream iStream) {
		try (TarArchiveInputStream tis = new TarArchiveInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];

			TarArchiveEntry entry = null;  
			// Each entry is read to its own end and appended to the one output file. A tar's files
			// are thus concatenated in archive order, and their names, sizes and types are
			// dropped.
			while ((entry = tis.getNextEntry()) != null) {
				int len;  
				while ((len = tis.read(buffer)) != -1) {  
					out.write(buffer, 0, len);  
				}  
			}

		} catch (Exception e) {
			s_logger.error("Failed to uncompress tar format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress tar format", e);
		}
		return null;
	}

	@Override
	public byte[] uncompressTGZ(InputStream iStream) {
		// Gzip is undone first and the tar reader runs on the decompressed bytes. Resources close
		// in reverse order: the file, then the tar reader, then the gzip reader.
		try (GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
			TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);
			FileOutputStream out = new FileOutputStream(filePath)) {
			byte[] buffer = new byte[1024];

			TarArchiveEntry entry = null;  
			while ((entry = tarIn.getNextEntry()) != null) {  
				int len;  
				while ((len = tarIn.read(buffer)) != -1) {  
					out.write(buffer, 0, len);  
				}  
			}  
		} catch (Exception e) {
			s_logger.error("Failed to uncompress tgz format: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to uncompress tgz format", e);
		}
		return null;
	}

}
