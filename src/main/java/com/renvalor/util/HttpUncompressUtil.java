/*
 * Declares one decompression method per supported format, each taking a compressed InputStream and
 * returning bytes. COMPRESSED_FORMAT is a user-facing message about which formats are accepted.
 * HttpUncompressUtilFile writes the output to a file instead and returns null.
 */
package com.renvalor.util;

import java.io.InputStream;

public interface HttpUncompressUtil {

	String COMPRESSED_FORMAT = "We support only .zip and .gz compressed file formats. We dont' support" + 
			" other compressed file formats (i.e. .lz, .rar, .tgz, .tlz, .7z....).";

	byte[] uncompressZip(InputStream httpInputStream);
	byte[] uncompressGZ(InputStream httpInputStream);
	byte[] uncompressXZ(InputStream httpInputStream);
	byte[] uncompressZ(InputStream httpInputStream);
	byte[] uncompressLZMA(InputStream httpInputStream);
	byte[] uncompressDEFLATE(InputStream httpInputStream);
	byte[] uncompressSZ(InputStream httpInputStream);
	byte[] uncompressLZ4(InputStream httpInputStream);
	byte[] uncompressBZ2(InputStream httpInputStream);
	byte[] uncompressZSTD(InputStream httpInputStream);
	byte[] uncompressTAR(InputStream httpInputStream);
	byte[] uncompressTGZ(InputStream httpInputStream);
}
