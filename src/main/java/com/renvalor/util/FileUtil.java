/*
 * Collects static file helpers. They load XML property resources from the classpath, derive
 * working directories from the uploadDir system property and cache them in static fields, build
 * name- and date-based paths, and read, write, append, archive, copy and delete files. Reading
 * goes through readFileContents, which picks plain, tar or compressed handling from the file name.
 * A compressed file is first expanded into a sibling "-decompressed" file or "-folder" directory;
 * readDecompressedFileEntryWithMultipleCharset then detects its charset, reads its lines and
 * deletes what was expanded. Most helpers log a failure and return null or false, while the
 * readFileContents family throws IllegalArgumentException instead.
 */
package com.renvalor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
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
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {

	private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

	/**
	 * Cached result of getUploadDir, null until its first call; after that, changes to the
	 * uploadDir system property are not picked up. The directory fields below are cached the same
	 * way, each filled by its own getter.
	 */
	protected static String uploadDir;

	protected static String archivedDir;

	protected static String ycrashDir;

	/**
	 * Can be replaced at any time through setTmpRunMetricDir; getRunMetricDir returns whatever is
	 * stored here without appending RUNMETRIC_DIR.
	 */
	protected static String runmetricDir;
	
	protected static String sharedDir;
	
	protected static String licenseDir;

	protected static String m3Dir;

	/**
	 * Message of the IllegalArgumentException that readFileContents throws when the file name has
	 * a compressed format it does not handle.
	 */
	public static final String COMPRESSED_FORMAT = "We support only .zip and .gz compressed file formats. We dont' support other compressed file formats (i.e. .lz, .rar, .tgz, .tlz, .7z....).";

	public static final String UPLOAD_DIR_PROPERTY = "uploadDir";

	/**
	 * Used when the uploadDir property is missing or not valid; being relative, it resolves
	 * against the process working directory.
	 */
	public static final String UPLOAD_DIR_DEFAULT = ".";
	
	public static final String LOG_DIR_PROPERTY = "logDir";
	
	/**
	 * Appended to the upload root only by getUploadDir; isInUploadDir checks against the bare root
	 * instead.
	 */
	public static final String REAL_TIME_DIR = "current";
	
	public static final String ARCHIVED_DIR = "archived";
	
	public static final String YCRASH_DIR = "ycrash";
	
	public static final String SHARED_DIR = "shared";
	
	public static final String LICENSE_DIR = "license";
	
	public static final String RUNMETRIC_DIR = "runmetrics";

	public static final String M3_DIR = "ycrash-m3";
	
	public static final String CONNECTOR_PROPERTIES_LOCATION = "connector.xml";
	
	public static final String PAYMENT_PROPERTIES_LOCATION = "payment.xml";
	
	public static final String GOOGLE_AUTHENTICATION_LOCATION = "google-authentication.xml";
	
	public static final String COUNTRIES_LIST_LOCATION = "country-list.xml";
	
	public static final String QUOTE_PRICING_LOCATION = "quote-pricing-details.xml";
	
	public static final String GOOGLE_CLIENT_ID = "CLIENT_ID";

	public static final String SAML_PROPERTIES_LOCATION = "saml.xml";
	
	public static final String STORAGE_PROPERTIES_LOCATION = "storage.xml";
	
	public static final String YC_PROPERTIES_LOCATION = "yc-config.xml";
	
	public static final String MAIL_PROPERTIES_LOCATION = "mail.xml";
	
	public static final String ACL_PROPERTIES_LOCATION = "acl.xml";
	
	public static final String KEY_REGISTRY_PROPERTIES_LOCATION = "key-registry.xml";
	
	/**
	 * Cache filled by the first getCountryList call and then returned as is.
	 */
	public static String s_countries;

	public static final String INVALID_INPUT_SEQUENCE = "Content in the file is not legal, unable to parse the Garbage Collection Log file.";

	/**
	 * isTarFile tests whether the last extension contains this text, not whether it equals it.
	 */
	public static final String TAR_FILE_EXTENSION = "tar"; 

	/**
	 * Appended to a zip path to name the folder its entries are extracted into.
	 */
	public static final String TMP_FOLDER_SUFFIX = "-folder";

	/**
	 * Each loader in this group reads one XML resource through loadProperties, so it returns null
	 * when the resource is missing or not in the Properties XML format.
	 */
	public static Properties loadConnectorProperties() {
		return loadProperties(CONNECTOR_PROPERTIES_LOCATION );
	}

	public static Properties loadPaymentProperties() {
		return loadProperties(PAYMENT_PROPERTIES_LOCATION );
	}

	public static Properties loadGoogleAuthenticationProperties() {
		return loadProperties(GOOGLE_AUTHENTICATION_LOCATION );
	}

	public static Properties loadQuotePricingProperties() {
		return loadProperties(QUOTE_PRICING_LOCATION );
	}

	public static Properties loadSamlProperties() {
		return loadProperties(SAML_PROPERTIES_LOCATION );
	}
	
	public static Properties loadStorageProperties() {
		return loadProperties(STORAGE_PROPERTIES_LOCATION );
	}
	
	public static Properties loadYCProperties() {
		return loadProperties(YC_PROPERTIES_LOCATION );
	}
	
	public static Properties loadMailProperties() {
		return loadProperties(MAIL_PROPERTIES_LOCATION );
	}
	
	public static Properties loadACLProperties() {
		return loadProperties(ACL_PROPERTIES_LOCATION );
	}

	public static Properties loadKeyRegistryProperties() {
		return loadProperties(KEY_REGISTRY_PROPERTIES_LOCATION );
	}

	/**
	 * Reads the whole file into memory; any failure, including a null or malformed path, is logged
	 * and yields null rather than an exception.
	 */
	public static byte[] readBinary(String filePath) {

		try {
			final Path path = Paths.get(filePath);
			final byte[] fileContents = Files.readAllBytes(path);
			return fileContents;
		} catch (Exception e) {
			s_logger.error("Failed to read the file: " + filePath + ", Exception: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * The class-loader lookup treats the name as relative to the classpath root, while the
	 * fallback through the class resolves a name without a leading slash against this class's
	 * package. The stream is opened only to test existence and is closed in the finally block.
	 */
	public static Boolean fileExistsInClasspath(String fileName) {
		InputStream in = null;
		try {
			in = FileUtil.class.getClassLoader().getResourceAsStream(fileName);	
			if (in == null) {
				in = FileUtil.class.getResourceAsStream(fileName);
			}
			return in != null ? Boolean.TRUE : Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to load the file: " + fileName + ", Exception: " + ExceptionUtil.getDetails(e));
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {

			}
		}
		return Boolean.FALSE;
	}

	/**
	 * A null path makes the File constructor throw, which lands in the catch and gives FALSE.
	 */
	public static Boolean exists(String filePath) {
		try {
			File file = new File(filePath);
			return file.exists();
		} catch (Exception e) {
			s_logger.error("Failed to load the file: " + filePath + ", Exception: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Builds the list once; a failed build caches the empty string, so later calls do not retry.
	 */
	public static String getCountryList() {
		if (s_countries == null) {
			s_countries = buildCountryList();
		}
		return s_countries;
	}

	/**
	 * Produces HTML option elements, starting with a disabled placeholder, from the country-list
	 * resource.
	 */
	public static String buildCountryList() {
		try {
			Properties countryProperties = loadProperties(COUNTRIES_LIST_LOCATION );
			Set<Object> countryKeys = countryProperties.keySet();
			StringBuilder builder = new StringBuilder(
					"<option value=\"\" disabled selected>Select Country (Required)</option>");
			// Reads keys country1 to countryN, where N is the number of keys, so with 3 keys it
			// asks for country1, country2 and country3 in that display order; the resource's keys
			// must follow that numbering. If the resource fails to load, keySet on null throws and
			// the method returns an empty string.
			for (int i = 1; i <= countryKeys.size(); i++) {
				final String countryName = countryProperties.getProperty("country" + i);
				builder.append("<option value=\"" + countryName + "\">" + countryName + "</option>");
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to load the countries: " + COUNTRIES_LIST_LOCATION 
					+ ", Exception: " + ExceptionUtil.getDetails(e));
		}
		return new String();
	}

	/**
	 * Uses the same two-step lookup as fileExistsInClasspath. When neither lookup finds the
	 * resource, the stream stays null, loadFromXML throws, and the method logs and returns null; a
	 * malformed document fails the same way.
	 */
	public static Properties loadProperties(String fileName) {
		InputStream in = null;
		try {
			in = FileUtil.class.getClassLoader().getResourceAsStream(fileName);	
			if (in == null) {
				in = FileUtil.class.getResourceAsStream(fileName);
			}
			Properties connectorProperties = new Properties();
			// loadFromXML expects the java.util.Properties XML document format, not arbitrary XML.
			connectorProperties.loadFromXML(in);
			return connectorProperties;
		} catch (Exception e) {
			s_logger.error("Failed to read the properties: " + fileName + ", Exception: " + ExceptionUtil.getDetails(e));
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {

			}
		}
		return null;
	}

	/**
	 * Example: with uploadDir set to /data the result is /data/current, and with it unset,
	 * ./current.
	 */
	public static String getUploadDir() {
		if (uploadDir != null) {
			return uploadDir;
		}
		final String uploadDirectory = System.getProperty(UPLOAD_DIR_PROPERTY);
		if (StringUtil.isValid(uploadDirectory)) {
			uploadDir = uploadDirectory;
		} else {
			uploadDir = UPLOAD_DIR_DEFAULT;
		}
		uploadDir = uploadDir + File.separatorChar + REAL_TIME_DIR;
		return uploadDir;
	}

	/** True when the path, made absolute, lies inside the uploadDir folder (UPLOAD_DIR_DEFAULT when it isn't set). */
	public static boolean isInUploadDir(String path) {
		// Reads the property on every call rather than using the cache, and compares against the
		// root itself, so paths under archived or shared also count. Normalizing first folds away
		// "..": /data/current/../../etc becomes /etc and fails the check. Path.startsWith compares
		// whole name elements, so /data2/x is not inside /data.
		final String uploadDirectory = System.getProperty(UPLOAD_DIR_PROPERTY);
		return Paths.get(path).toAbsolutePath().normalize()
				.startsWith(Paths.get(StringUtil.isValid(uploadDirectory) ? uploadDirectory : UPLOAD_DIR_DEFAULT).toAbsolutePath().normalize());
	}

	public static String getYcrashDir() {
		if (ycrashDir != null) {
			return ycrashDir;
		}

		final String uploadDirectory = System.getProperty(UPLOAD_DIR_PROPERTY);
		if (StringUtil.isValid(uploadDirectory)) {
			ycrashDir = uploadDirectory;
		} else {
			ycrashDir = UPLOAD_DIR_DEFAULT;
		}
		// Adds a separator only when the root lacks one, so both "/data/" and "/data" give
		// "/data/ycrash".
		ycrashDir = new StringBuilder(ycrashDir)
				.append(ycrashDir.endsWith(File.separator) 
						? ""
								: File.separatorChar)
				.append(YCRASH_DIR).toString();
		return ycrashDir;

	}

	public static String getM3Dir() {
		if (m3Dir != null) {
			return m3Dir;
		}
		final String uploadDirectory = System.getProperty(UPLOAD_DIR_PROPERTY);
		// Same shape as getArchivedDir in one expression: /data becomes /data/ycrash-m3.
		m3Dir = (StringUtil.isValid(uploadDirectory) ? uploadDirectory : UPLOAD_DIR_DEFAULT) + File.separatorChar + M3_DIR;
		return m3Dir;
	}

	public static String getArchivedDir() {
		if (archivedDir != null) {
			return archivedDir;
		}
		final String uploadDirectory = System.getProperty(UPLOAD_DIR_PROPERTY);
		if (StringUtil.isValid(uploadDirectory)) {
			archivedDir = uploadDirectory;
		} else {
			archivedDir = UPLOAD_DIR_DEFAULT;
		}
		archivedDir = archivedDir + File.separatorChar + ARCHIVED_DIR;
		return archivedDir;

	}

	/**
	 * Sets the cache directly; passing null makes the next getRunMetricDir rebuild the path from
	 * the property.
	 */
	public static void setTmpRunMetricDir(String tmpPath){
		runmetricDir = tmpPath;
	}

	public static String getRunMetricDir() {
		if (runmetricDir != null) {
			return runmetricDir;
		}
		final String uploadDirectory = System.getProperty(UPLOAD_DIR_PROPERTY);
		if (StringUtil.isValid(uploadDirectory)) {
			runmetricDir = uploadDirectory;
		} else {
			runmetricDir = UPLOAD_DIR_DEFAULT;
		}
		// Reached only when nothing was cached or set, giving the root, a separator and
		// runmetrics.
		runmetricDir = runmetricDir + File.separatorChar + RUNMETRIC_DIR;
		return runmetricDir;
	}


	/**
	 * Same lazy pattern as getArchivedDir, ending in the shared folder; createTodaysSharedDir adds
	 * a dated subfolder beneath it.
	 */
	protected static String getSharedDir() {
		if (sharedDir != null) {
			return sharedDir;
		}
		final String uploadDirectory = System.getProperty(UPLOAD_DIR_PROPERTY);
		if (StringUtil.isValid(uploadDirectory)) {
			sharedDir = uploadDirectory;
		} else {
			sharedDir = UPLOAD_DIR_DEFAULT;
		}
		sharedDir = sharedDir + File.separatorChar + SHARED_DIR;
		return sharedDir;
	}
	
	/**
	 * Same lazy pattern, ending in the license folder that createTodaysLicenseDir dates.
	 */
	protected static String getLicenseDir() {
		if (licenseDir != null) {
			return licenseDir;
		}
		final String uploadDirectory = System.getProperty(UPLOAD_DIR_PROPERTY);
		if (StringUtil.isValid(uploadDirectory)) {
			licenseDir = uploadDirectory;
		} else {
			licenseDir = UPLOAD_DIR_DEFAULT;
		}
		licenseDir = licenseDir + File.separatorChar + LICENSE_DIR;
		return licenseDir;
	}

	/**
	 * Returns false only when the token parses as an int below 100 and at most 3 tokens remain;
	 * anything unparsable returns true. Examples: ("42", 2) gives false, ("42", 4) and ("123", 1)
	 * give true, ("-5", 3) gives false because negatives are below 100, and ("abc", 0) gives true.
	 */
	public static boolean notTwoDigitIntAndNotAtEnd(String token, int remainingTokens) {
		try {	
			final int value = Integer.valueOf(token);
			if (value < 100 && remainingTokens <= 3) {
				return Boolean.FALSE;
			}
		} catch (Exception e) {

		}
		return Boolean.TRUE;
	}

	/**
	 * Takes the name part through extractFileName before trimming its tail.
	 */
	public static String extractFileNameWithOutSuffix(String filePath) {
		final String originalFileName = FileUtil.extractFileName(filePath);
		try {
			// Strips the trailing run of digits and '-' characters
			String newFileName = originalFileName;
			if (!StringUtil.isValid(newFileName)) {
				return originalFileName;
			}
			// Example: "gc-12-30-45" scans back past every digit and dash and stops at 'c' at
			// index 1, returning "gc". A name made only of digits and dashes walks the index to
			// -1, charAt throws, and the catch returns the untrimmed name. A name without such a
			// tail comes back unchanged.
			int index = newFileName.length();
			do {
				index--;
				final Character token = newFileName.charAt(index);
				if (token != '-' && (!Character.isDigit(token))) {
					break;
				} 
			} while (index >= 0);
			return newFileName.substring(0, index + 1);
		} catch (Exception e) {
			s_logger.error("Failed to extract File Name: " + ExceptionUtil.getDetails(e));
		}
		return originalFileName;
	}

	/**
	 * Places the file under getUploadDir, that is, the current subfolder.
	 */
	public static String generateFilePath(String fileName) {
		return generateFilePath(getUploadDir(), fileName);
	}

	public static String generateArchivedFilePath(String fileName) {
		final Calendar cal = Calendar.getInstance();
		// The subfolder name is year-month-day with no zero padding; Calendar months count from 0,
		// hence the +1, so the third month is written 3.
		final String subDirectory = (cal.get(Calendar.YEAR)) + "-" 
				+ (cal.get(Calendar.MONTH) + 1) + "-" 
				+ cal.get(Calendar.DAY_OF_MONTH); 
		final String archiveDir = getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
		return generateFilePath(archiveDir, fileName);
	}

	/**
	 * Reduces fileName to its last segment, creates dir, and appends an hour-minute-second suffix;
	 * an invalid name becomes "_".
	 */
	public static String generateFilePath(String dir, String fileName) {
		if (!StringUtil.isValid(fileName)) {
			fileName = "_";
		}
		try {
			// Only the platform separator is recognized, so on a '/' system a name like "a\b.log"
			// is kept whole.
			final int filePathIndex = fileName.lastIndexOf(File.separatorChar);
			if (filePathIndex != -1) {
				fileName = fileName.substring(filePathIndex + 1);
			}
		} catch (Exception e) {
			s_logger.error("Failed to figure out fileName: " + fileName + " " + ExceptionUtil.getDetails(e));
			fileName = "_";
		}
		final File createdDir = createDirectory(dir);
		final Calendar cal = Calendar.getInstance();
		// No zero padding: gc.log at 09:05:07 becomes gc.log-9-5-7. Two calls for the same name
		// within the same second return the same path, so a later write overwrites the earlier
		// file.
		final String fileSuffix = 
				"-" + cal.get(Calendar.HOUR_OF_DAY) + "-" 
				+ cal.get(Calendar.MINUTE) + "-" 
				+ cal.get(Calendar.SECOND);
		return createdDir.getAbsolutePath() + File.separatorChar + fileName + fileSuffix;
	}

	/**
	 * Uses getUploadDir, so the image path sits under the current subfolder.
	 */
	public static String generateGraphImageEnterpriseFilePath(String fileName , String subFolder) {
		return generateGraphImageEnterpriseFilePath(getUploadDir(), fileName , subFolder);
	}

	/**
	 * Cleans the name the same way as generateFilePath but adds no time suffix; the result is
	 * dir/subFolder/name.
	 */
	public static String generateGraphImageEnterpriseFilePath(String dir, String fileName , String subFolder) {
		if (!StringUtil.isValid(fileName)) {
			fileName = "_";
		}
		try {
			final int filePathIndex = fileName.lastIndexOf(File.separatorChar);
			if (filePathIndex != -1) {
				fileName = fileName.substring(filePathIndex + 1);
			}
		} catch (Exception e) {
			s_logger.error("Failed to figure out fileName: " + fileName + " " + ExceptionUtil.getDetails(e));
			fileName = "_";
		}
		// Only dir is created here; the subFolder level is left to the writer, and writeReport and
		// write create parent folders themselves.
		final File createdDir = createDirectory(dir);
		return createdDir.getAbsolutePath() + File.separatorChar + subFolder + File.separatorChar + fileName;
	}

	/**
	 * Resolves dir against the working directory and creates it with any missing parents. A null
	 * dir makes the File constructor throw, which is logged and gives null. writeReport and the
	 * write methods hit this for a bare file name whose getParent is null, and they still write
	 * the file afterwards.
	 */
	public static File createDirectory(String dir) {
		try {
			final File fileSaveDir = new File(dir);
			final File fileSaveAbsDir = fileSaveDir.getAbsoluteFile();
			if (!fileSaveAbsDir.exists()) {
				fileSaveAbsDir.mkdirs();
			}
			return fileSaveAbsDir.getAbsoluteFile();
		} catch (Exception e) {
			s_logger.error("Failed to create directory " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Extracts each regular entry of the tar at filePath into the folder filePath +
	 * "-decompressed". It then reads each extracted file's lines with the charset from getCharset
	 * and returns all lines in entry order. Entries whose charset comes back null, such as empty
	 * files, add no lines. The extracted files stay on disk after return. Any failure, including
	 * an entry name rejected by resolveEntryFile, abandons the whole read and returns null.
	 */
	public static List<String> unTar(String filePath) {
		try {
			final List<String> numberOfLines = new ArrayList<String>();
			final InputStream is = new FileInputStream(filePath);
			// The "tar" format name makes the factory return a TarArchiveInputStream, which the
			// cast relies on.
			final TarArchiveInputStream tarArchiveInputStream =  (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
			TarArchiveEntry entry = null;
			String decompressedFile = filePath + "-decompressed";
			File outFile = new File(decompressedFile);
			while ((entry = tarArchiveInputStream.getNextEntry()) != null) {
				File outputFile = resolveEntryFile(decompressedFile, entry.getName());
				if (entry.isDirectory()) {
					continue;
				} else {
					File curfile = resolveEntryFile(decompressedFile, entry.getName());
					File parent = curfile.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					try (FileOutputStream fos = new FileOutputStream(curfile)) {
						// The tar stream reports end of data at the end of the current entry, so
						// the copy writes only this entry's bytes.
						IOUtils.copy(tarArchiveInputStream, fos);
					}
					String cs = FileUtil.getCharset(Paths.get(outputFile.getPath()));
					if (cs == null) {
						continue;
					}
					for(String str : Files.readAllLines(Paths.get(outputFile.getPath()), Charset.forName(cs))) {
						numberOfLines.add(str);
					}
				}
			}
			tarArchiveInputStream.close();

			return numberOfLines;
		} catch (Exception e) {
			s_logger.error("Failed to read tar file." + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Same as unTar(String), but reads from the given stream; filePath only names the output
	 * folder. Closing the tar stream on success also closes the stream passed in.
	 */
	public static List<String> unTar(InputStream is, String filePath) {
		try {
			final List<String> numberOfLines = new ArrayList<String>();
			final TarArchiveInputStream tarArchiveInputStream =  (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
			TarArchiveEntry entry = null;
			String decompressedFile = filePath + "-decompressed";
			File outFile = new File(decompressedFile);
			while ((entry = tarArchiveInputStream.getNextEntry()) != null) {
				File outputFile = resolveEntryFile(decompressedFile, entry.getName());
				if (entry.isDirectory()) {
					continue;
				} else {
					File curfile = resolveEntryFile(decompressedFile, entry.getName());
					File parent = curfile.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					try (FileOutputStream fos = new FileOutputStream(curfile)) {
						IOUtils.copy(tarArchiveInputStream, fos);
					}
					String cs = FileUtil.getCharset(Paths.get(outputFile.getPath()));
					if (cs == null) {
						continue;
					}
					for(String str : Files.readAllLines(Paths.get(outputFile.getPath()), Charset.forName(cs))) {
						numberOfLines.add(str);
					}
				}
			}
			tarArchiveInputStream.close();

			return numberOfLines;
		} catch (Exception e) {
			s_logger.error("Failed to read tar file." + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Concatenates lines with no separator, so "a" and "b" become "ab". An invalid path gives
	 * null; read failures and empty files surface as IllegalArgumentException from
	 * readUncompressedFileContents.
	 */
	public static String readFileContentsAsSingleString(String filePath) {
		final List<String> contents = FileUtil.readUncompressedFileContents(filePath);
		if (contents == null || contents.size() == 0) {
			return null;
		}
		final StringBuilder singleLine = new StringBuilder();
		for (String string : contents) {
			singleLine.append(string);
		}
		return singleLine.toString();
	}

	/**
	 * Returns the last name element of the path, so "/a/b/gc.log" gives "gc.log"; a null path
	 * makes File throw, and the null is handed back.
	 */
	public static String getFileName(String filePath) {
		try {
			return new File(filePath).getName(); 
		} catch (Exception e) {
			s_logger.error("Failed to generate file name: " + ExceptionUtil.getDetails(e));
		}
		return filePath;
	}

	/**
	 * Reads without any archive or compression check, turning bytes into lines with
	 * S3Reader.getContent. An invalid path returns null; a read error or an empty or null result
	 * throws IllegalArgumentException.
	 */
	public static List<String> readUncompressedFileContents(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(filePath));
			lines = S3Reader.getContent(bytes);
		} catch (Exception e) {
			s_logger.error("Failed to read file: " + filePath + ", " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException("Failed to read the file, because: " 
					+ e.getMessage());
		}

		if (lines == null || lines.size() == 0) {
			throw new IllegalArgumentException("There are no contents in the file");
		}
		return lines;
	}

	/**
	 * Chooses the reader by name in this order: tar by extension, a supported compressed format,
	 * an unsupported compressed format, and otherwise plain bytes through S3Reader.getContent. An
	 * invalid path returns null; other exceptions, and an empty or null result, become
	 * IllegalArgumentException. Because isTarFile looks only at the last extension, a.tar.gz goes
	 * to the compressed branch.
	 */
	public static List<String> readFileContents(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		final String fileName = FileUtil.getFileName(filePath);
		int counter = 0;
		try {

			if (FileUtil.isTarFile(filePath)) {	
				s_logger.info("Reading the file count: " + (++counter) );
				lines = FileUtil.unTar(filePath);
			} else if (UnCompressUtil.isSupportedCompressedFormat(fileName)) {
				lines = FileUtil.decompressAndReadFileContents(filePath);
			} else if (UnCompressUtil.isUnsupportedCompressedFormat(fileName)) {
				// The checked MalformedInputException serves only to reach the catch below, which
				// replaces it with COMPRESSED_FORMAT; counter is still 0 in this branch.
				throw new MalformedInputException(counter);
			} else {
				byte[] bytes = Files.readAllBytes(Paths.get(filePath));
				lines = S3Reader.getContent(bytes);
			}
		} catch (MalformedInputException e) {
			s_logger.error("Failed to read file: " + filePath + ", because it's of compressed format" 
					+ ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException(COMPRESSED_FORMAT);
		} catch (Exception e) {
			s_logger.error("Failed to read file: " + filePath + ", " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException("Failed to read the file, because: " 
					+ e.getMessage()
					+ ", " + ExceptionUtil.getDetails(e));
		}

		if (lines == null || lines.size() == 0) {
			throw new IllegalArgumentException("There are no contents in the file");
		}
		return lines;
	}

	/**
	 * Deprecated variant of readFileContents that checks unsupported formats before supported
	 * ones. Its supported-compressed branch returns directly and skips the empty-content check, so
	 * it can return null or an empty list.
	 */
	@Deprecated
	public static List<String> readFileContents2_0(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		final String fileName = FileUtil.getFileName(filePath);
		int counter = 0;
		try {

			if (FileUtil.isTarFile(filePath)) {	
				s_logger.info("Reading the file count: " + (++counter) );
				lines = FileUtil.unTar(filePath);
			} else if (UnCompressUtil.isUnsupportedCompressedFormat(fileName)) {
				throw new MalformedInputException(counter);
			} else if (UnCompressUtil.isSupportedCompressedFormat(fileName)) {
				//Always ensure, this check is done at the last
				return FileUtil.decompressAndReadFileContents(filePath);
			} else {
				byte[] bytes = Files.readAllBytes(Paths.get(filePath));
				lines = S3Reader.getContent(bytes);
			}
		} catch (MalformedInputException e) {
			// When a MalformedInputException arrives from the plain read, the name is checked
			// again. If neither format test matches, the error is only logged and lines is still
			// the empty list it started as, so the final check throws "There are no contents in
			// the file".
			if (UnCompressUtil.isUnsupportedCompressedFormat(fileName)) {
				s_logger.error("Failed to read file: " + filePath + ", because it's of compressed format" 
						+ ExceptionUtil.getDetails(e));
				throw new IllegalArgumentException(COMPRESSED_FORMAT);
			} else if (UnCompressUtil.isSupportedCompressedFormat(fileName)) {
				return FileUtil.decompressAndReadFileContents(filePath);
			}
			s_logger.error("Failed to read file: " + filePath + ", " + ExceptionUtil.getDetails(e));
		} catch (Exception e) {
			s_logger.error("Failed to read file: " + filePath + ", " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException("Failed to read the file, because: " 
					+ e.getMessage()
					+ ", " + ExceptionUtil.getDetails(e));
		}

		if (lines == null || lines.size() == 0) {
			throw new IllegalArgumentException("There are no contents in the file");
		}
		return lines;
	}

	/**
	 * Creates the parent folders, then creates or overwrites the file; getBytes uses the platform
	 * default charset. A bare name such as "r.txt" has no parent, so createDirectory logs an error
	 * and returns null, and the write still lands in the working directory.
	 */
	public static void writeReport(String filePath, String reportString) {
		try {
			File file = new File(filePath); 
			FileUtil.createDirectory(file.getParent());
			Files.write(Paths.get(filePath), reportString.getBytes());
		} catch (Exception e) {
			s_logger.error("Failed to write to filePath: " + filePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same as writeReport(String, String), but with raw bytes.
	 */
	public static void write(String filePath, byte[] content) {
		try {
			File file = new File(filePath); 
			FileUtil.createDirectory(file.getParent());
			Files.write(Paths.get(filePath), content);
		} catch (Exception e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Streams into the file; commons-io copyInputStreamToFile closes the input stream when done.
	 */
	public static void write(String filePath, InputStream is) {
		try {
			File file = new File(filePath); 
			FileUtil.createDirectory(file.getParent());
			FileUtils.copyInputStreamToFile(is, file);
		} catch (Exception e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Copies source to filePath with commons-io; failures are logged, not thrown.
	 */
	public static void write(String filePath, File source) {
		try {
			FileUtils.copyFile(source, new File(filePath));
		} catch (Exception e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Adds the paths of all files under the directory, at any depth, to the result.
	 */
	public static void listFilesRecursively(String dirPath, List<String> result) {
		File[] files = new File(dirPath).listFiles();
		// listFiles gives null for a path that is not a readable directory, so a plain file or a
		// missing path adds nothing. The paths are absolute, and their order follows listFiles,
		// which guarantees none.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				listFilesRecursively(file.getAbsolutePath(), result);
			} else {
				result.add(file.getAbsolutePath());
			}
		}
	}

	/**
	 * Writes each element as a UTF-8 line followed by the platform line separator, replacing any
	 * existing content.
	 */
	public static void writeReport(String filePath, List<String> datas) {
		try {
			File file = new File(filePath); 
			FileUtil.createDirectory(file.getParent());
			Files.write(Paths.get(filePath), datas, Charset.forName("UTF-8"));
		} catch (Exception e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * New files go through writeReport; existing ones get the bytes appended with no separator
	 * inserted, so writing "a" then "b" gives "ab".
	 */
	public static void writeOrAppend(String filePath, String reportString) {
		try {
			File file = new File(filePath); 
			FileUtil.createDirectory(file.getParent());
			if (!file.exists()) {
				FileUtil.writeReport(filePath, reportString);
			} else {
				Files.write(Paths.get(filePath), reportString.getBytes(), StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Both branches write UTF-8 with a line separator after each string, since Files.write with
	 * lines and no charset uses UTF-8.
	 */
	public static void writeOrAppend(String filePath, List<String> reportStrings) {
		try {
			File file = new File(filePath); 
			FileUtil.createDirectory(file.getParent());
			if (!file.exists()) {
				FileUtil.writeReport(filePath, reportStrings);
			} else {
				Files.write(Paths.get(filePath), reportStrings, StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * A new file is filled by write(String, InputStream), which closes the stream; appending reads
	 * the whole stream into memory first.
	 */
	public static void writeOrAppend(String filePath, InputStream is) {
		try {
			File file = new File(filePath); 
			FileUtil.createDirectory(file.getParent());
			if (!file.exists()) {
				FileUtil.write(filePath, is);
			} else {
				Files.write(Paths.get(filePath), IOUtils.toByteArray(is), StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Moves the file into a year-month-day subfolder of the archived folder. renameTo is tried
	 * first; if it reports failure, moveFile retries with Files.move and replaces any file already
	 * there. Returns the archived absolute path, or null if moveFile throws.
	 */
	public static String archiveFile(String filePath) {
		try {
			File file = new File(filePath);
			final Calendar cal = Calendar.getInstance();
			final String subDirectory = (cal.get(Calendar.YEAR)) + "-" 
					+ (cal.get(Calendar.MONTH) + 1) + "-" 
					+ cal.get(Calendar.DAY_OF_MONTH); 
			final String archiveDir = getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
			createDirectory(archiveDir);
			final String archivedFilePath = archiveDir + file.getName();
			File archivedFile = new File(archivedFilePath);
			boolean isMoved = file.renameTo(archivedFile);
			if (isMoved) {
				s_logger.info(filePath + " has been archived in the location: " + archivedFile);
			} else {
				s_logger.info("Failed to rename the file: " + filePath + ", to the location: " 
						+ archivedFile);
				FileUtil.moveFile(file.getAbsolutePath(), archivedFile.getAbsolutePath());
			}
			return archivedFile.getAbsolutePath();
		} catch (Exception e) {
			s_logger.error("Failed to move the file to archived folder" + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Only builds the target path and creates the dated folder; nothing is moved. The file name
	 * comes from StringParserUtil.ploughFromLast applied to the given path with "/".
	 */
	public static File getArchiveFilePath(String s3FilePath) {
		final Calendar cal = Calendar.getInstance();
		final String subDirectory = (cal.get(Calendar.YEAR)) + "-" 
				+ (cal.get(Calendar.MONTH) + 1) + "-" 
				+ cal.get(Calendar.DAY_OF_MONTH); 
		final String archiveDir = getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
		createDirectory(archiveDir);
		final String archivedFilePath = archiveDir + StringParserUtil.ploughFromLast(s3FilePath, "/", 1);
		return new File(archivedFilePath);
	}

	/**
	 * Overwrites an existing target. Unlike most helpers here, failures propagate as IOException,
	 * and the target's folder must already exist.
	 */
	public static void copyFile(String sourceFilePath, String targetFilePath) 
			throws IOException {
		final Path source = Paths.get(sourceFilePath);
		final Path target = Paths.get(targetFilePath);
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Same contract as copyFile; the log line is written only after a successful move.
	 */
	public static void moveFile(String sourceFilePath, String targetFilePath) 
			throws IOException {
		final Path source = Paths.get(sourceFilePath);
		final Path target = Paths.get(targetFilePath);
		Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		s_logger.info("Moved " + source + " to " + target);
	}

	/**
	 * Returns the dated folder with a trailing separator, so callers append a file name directly,
	 * as copyFileToSharedDrive does.
	 */
	public static String createTodaysSharedDir() {
		final Calendar cal = Calendar.getInstance();
		final String subDirectory = (cal.get(Calendar.YEAR)) + "-" 
				+ (cal.get(Calendar.MONTH) + 1) + "-" 
				+ cal.get(Calendar.DAY_OF_MONTH); 
		final String currentSharedDir = getSharedDir() + File.separatorChar + subDirectory + File.separatorChar;
		createDirectory(currentSharedDir);
		return currentSharedDir;
	}
	
	/**
	 * Same as createTodaysSharedDir, under the license folder.
	 */
	public static String createTodaysLicenseDir() {
		final Calendar cal = Calendar.getInstance();
		final String subDirectory = (cal.get(Calendar.YEAR)) + "-" 
				+ (cal.get(Calendar.MONTH) + 1) + "-" 
				+ cal.get(Calendar.DAY_OF_MONTH); 
		final String currentLicenseDir = getLicenseDir() + File.separatorChar + subDirectory + File.separatorChar;
		createDirectory(currentLicenseDir);
		return currentLicenseDir;
	}

	/**
	 * Copies without REPLACE_EXISTING. If today's shared folder already holds a file of that name,
	 * the copy fails with FileAlreadyExistsException and the existing path is returned as if
	 * copied. Any other failure gives null.
	 */
	public static String copyFileToSharedDrive(String archivedFilePath) {
		String sharedFilePath = null;
		try {
			final File archivedFile = new File(archivedFilePath);
			final String currentSharedDir = createTodaysSharedDir();
			sharedFilePath = currentSharedDir + archivedFile.getName();
			Files.copy(archivedFile.toPath(), (new File(sharedFilePath)).toPath());
			return sharedFilePath;
		} catch (FileAlreadyExistsException fae) {
			s_logger.error("File already exist: " + archivedFilePath + " - " + ExceptionUtil.getDetails(fae));
			return sharedFilePath;
		} catch (Exception e) {
			s_logger.error("Failed to copy the file to shared folder: " + archivedFilePath + " - " 
					+ ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Builds a case-insensitive regex from a backslash, the extension and a word boundary, then
	 * searches anywhere in the path. With ".log" the pattern is \.log\b: "gc.LOG.1" matches
	 * because a boundary follows the G, while "gc.logs" does not.
	 */
	public static boolean stringMacher(String filePath, String extension) {
		Pattern p = Pattern.compile("\\" + extension + "\\b", 
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(filePath);
		return m.find();
	}

	/**
	 * FilenameUtils.getExtension returns the text after the last dot, so x.tar gives true,
	 * x.tar.gz gives false (extension gz), and x.star gives true because "star" contains "tar".
	 */
	public static boolean isTarFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		String fileExtension = FilenameUtils.getExtension(filePath);
		return fileExtension.contains(TAR_FILE_EXTENSION);
	}

	/**
	 * Like each check that follows it, returns false for an invalid path and otherwise defers to
	 * the matching ContentEncoding constant.
	 */
	public static boolean isZipFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.ZIP.isFileType(filePath));
	}

	public static boolean isGZFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.GZ.isFileType(filePath));
	}

	public static boolean isXZFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.XZ.isFileType(filePath));
	}

	public static boolean isZFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.Z.isFileType(filePath));
	}

	public static boolean isLZMAFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.LZMA.isFileType(filePath));
	}

	public static boolean isDEFLATEFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.DEFLATE.isFileType(filePath));
	}

	public static boolean isSnappyFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.SNAPPY.isFileType(filePath));
	}

	public static boolean isLz4File(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.LZ4.isFileType(filePath));
	}

	public static boolean isZstandardFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.ZSTD.isFileType(filePath));
	}

	public static boolean isBZip2File(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.BZ2.isFileType(filePath));
	}

	public static boolean isTGZFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return Boolean.FALSE;
		}
		return (ContentEncoding.TGZ.isFileType(filePath));
	}

	/**
	 * Concatenates the lists in order; a null or empty outer list gives null. Lists from
	 * readDecompressedFileEntryWithMultipleCharset are never null, which addAll requires.
	 */
	public static List<String> merge(List<List<String>> allFilesContent) {
		if (allFilesContent == null || allFilesContent.size() == 0) {
			return null;
		}
		final List<String> unifiedContent = new ArrayList<String>();
		for (List<String> aFile : allFilesContent) {
			unifiedContent.addAll(aFile);
		}
		return unifiedContent;
	}

	/**
	 * Zip files are extracted under filePath + "-folder", each entry is read, and the line lists
	 * are merged. For other formats, the first matching name test picks a decompressor that writes
	 * filePath + "-decompressed", which is then read and deleted. No matching format, or a failed
	 * decompression, gives null.
	 */
	public static List<String> decompressAndReadFileContents(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		File decompressedFile = null;
		String decompressedFolder = null;
		if (FileUtil.isZipFile(filePath)) {
			decompressedFolder = filePath + TMP_FOLDER_SUFFIX;
			final List<List<String>> allContents = FileUtil.decompressZipFileAndReadFileContents(decompressedFolder, filePath);
			return merge(allContents);
		} else if (FileUtil.isGZFile(filePath)) {
			decompressedFile = FileUtil.decompressGZipFile(filePath);
		} else if (FileUtil.isXZFile(filePath)) {
			decompressedFile = FileUtil.decompressXZFile(filePath);
		} else if (FileUtil.isZFile(filePath)) {
			decompressedFile = FileUtil.decompressZFile(filePath);
		} else if (FileUtil.isLZMAFile(filePath)) {
			decompressedFile = FileUtil.decompressLzmaFile(filePath);
		} else if (FileUtil.isDEFLATEFile(filePath)) {
			decompressedFile = FileUtil.decompressDeflateFile(filePath);
		} else if (FileUtil.isSnappyFile(filePath)) {
			decompressedFile = FileUtil.decompressSnappyFile(filePath);
		} else if (FileUtil.isLz4File(filePath)) {
			decompressedFile = FileUtil.decompressLz4File(filePath);
		} else if (FileUtil.isZstandardFile(filePath)) {
			decompressedFile = FileUtil.decompressZstandardFile(filePath);
		} else if (FileUtil.isBZip2File(filePath)) {
			decompressedFile = FileUtil.decompressBZip2File(filePath);
		} else if (FileUtil.isTGZFile(filePath)) {
			decompressedFile = FileUtil.decompressTGZFile(filePath);
		}
		// For non-zip formats decompressedFolder stays null, so only the single expanded file is
		// deleted after reading.
		if (decompressedFile == null) {
			return null;
		}
		return readDecompressedFileEntryWithMultipleCharset(decompressedFile, decompressedFolder, filePath);
	}


	/**
	 * Selects the format the same way as decompressAndReadFileContents, but returns the expanded
	 * file without reading or deleting it, so the caller owns cleanup. For a zip it returns the
	 * largest extracted entry and leaves the rest in the "-folder" directory.
	 */
	public static File decompressFile(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		File decompressedFile = null;
		String decompressedFolder = null;
		if (FileUtil.isZipFile(filePath)) {
			decompressedFolder = filePath + TMP_FOLDER_SUFFIX;
			decompressedFile = decompressZipByZip4j(filePath, decompressedFolder);
		} else if (FileUtil.isGZFile(filePath)) {
			decompressedFile = FileUtil.decompressGZipFile(filePath);
		} else if (FileUtil.isXZFile(filePath)) {
			decompressedFile = FileUtil.decompressXZFile(filePath);
		} else if (FileUtil.isZFile(filePath)) {
			decompressedFile = FileUtil.decompressZFile(filePath);
		} else if (FileUtil.isLZMAFile(filePath)) {
			decompressedFile = FileUtil.decompressLzmaFile(filePath);
		} else if (FileUtil.isDEFLATEFile(filePath)) {
			decompressedFile = FileUtil.decompressDeflateFile(filePath);
		} else if (FileUtil.isSnappyFile(filePath)) {
			decompressedFile = FileUtil.decompressSnappyFile(filePath);
		} else if (FileUtil.isLz4File(filePath)) {
			decompressedFile = FileUtil.decompressLz4File(filePath);
		} else if (FileUtil.isZstandardFile(filePath)) {
			decompressedFile = FileUtil.decompressZstandardFile(filePath);
		} else if (FileUtil.isBZip2File(filePath)) {
			decompressedFile = FileUtil.decompressBZip2File(filePath);
		} else if (FileUtil.isTGZFile(filePath)) {
			decompressedFile = FileUtil.decompressTGZFile(filePath);
		}
		return decompressedFile;
	}

	/**
	 * Reads one expanded file with the charset getCharset detects, then deletes the file and, when
	 * decompressedFolder is given, that whole folder. An empty file or undetected charset gives an
	 * empty list, and a logged MalformedInputException does too. Other exceptions become
	 * IllegalArgumentException, with the cleanup still done.
	 */
	public static List<String> readDecompressedFileEntryWithMultipleCharset(
			File decompressedFile, String decompressedFolder, String filePath) {
		int counter = 0;
		List<String> lines = new ArrayList<String>();
		try {
			s_logger.info("Reading the file count: " + (++counter) );
			String cs = FileUtil.getCharset(Paths.get(decompressedFile.getAbsolutePath()));
			if (StringUtil.isValid(cs)) {
				lines = Files.readAllLines(Paths.get(decompressedFile.getAbsolutePath()), Charset.forName(cs));
			}
		} catch (MalformedInputException e) {
			s_logger.error("Failed to read file: " + filePath + ", " + ExceptionUtil.getDetails(e));
		} catch (Exception e) {
			s_logger.error("Failed to read file: " + filePath + ", " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException("Failed to read the file, because: " 
					+ e.getMessage());
		} finally {
			try {
				decompressedFile.delete();
				// Callers that extract zip entries one by one pass the extraction folder, so it is
				// removed after each entry; the next entry recreates its parent folders with
				// mkdirs before writing.
				if (decompressedFolder != null) {
					FileUtils.deleteDirectory(new File(decompressedFolder));
				}
			} catch (Exception e) {
				s_logger.error("Failed to delete folder: " + filePath + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return lines; 
	}

	/**
	 * Loads the whole file to hand its bytes to S3Reader.getCharsetFromFirstLine; an empty file
	 * returns null without that call, and read errors propagate as IOException.
	 */
	public static String getCharset(Path path) throws IOException {
		byte[] fileContent = Files.readAllBytes(path);
		if(fileContent.length < 1) {
			return null;
		}
		try (final InputStream is = new ByteArrayInputStream(fileContent)) {
			return S3Reader.getCharsetFromFirstLine(is);
		}
	}

	/**
	 * Extracts each zip entry with java.util.zip into folder and returns the largest extracted
	 * file. If extraction stops on an error, it returns the largest file written before that
	 * point, or null if none was written.
	 */
	public static File decompressZipFileAlone(String folder, String zipFilePath) {
		byte[] buffer = new byte[1024];
		List<File> readFiles = new ArrayList<File>();
		try {
			try (final FileInputStream fis = new FileInputStream(zipFilePath);
					final ZipInputStream zis = new ZipInputStream(fis)) {
				ZipEntry ze = zis.getNextEntry();
				File newFile = null;
				while(ze != null){
					String fileName = ze.getName();
					newFile = resolveEntryFile(folder, fileName);
					new File(newFile.getParent()).mkdirs();
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						// ZipInputStream.read returns -1 at the end of the current entry, which
						// ends this loop before the next entry is fetched.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						readFiles.add(newFile);
					}
					ze = zis.getNextEntry();
				}
				zis.closeEntry();
			}
		} catch (Exception e) {
			s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return findLargestFile(readFiles);
	}

	/**
	 * Extracts each entry with zip4j into folder, closing that entry's streams before the next,
	 * and returns the largest file. A java.util.zip.ZipException, per the imports, makes it start
	 * over with decompressZipFileAlone. Any other exception returns the largest file written so
	 * far, or null when the headers could not be read at all.
	 */
	public static File decompressZipByZip4j(String zipFilePath, String folder) {
		List<File> readFiles = null;
		net.lingala.zip4j.io.ZipInputStream is = null;
		OutputStream os = null;
		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			ArrayList<FileHeader> fileHeaderList = (ArrayList<FileHeader>) zipFile.getFileHeaders();
			readFiles = new ArrayList<File>();
			for (int i = 0; i < fileHeaderList.size(); i++) {
				FileHeader fileHeader = fileHeaderList.get(i);
				File file = resolveEntryFile(folder, fileHeader.getFileName());
				new File(file.getParent()).mkdirs();
				is = zipFile.getInputStream(fileHeader);
				os = new FileOutputStream(file);
				int readLen = -1;
				byte[] buff = new byte[4096];
				while ((readLen = is.read(buff)) != -1) {
					os.write(buff, 0, readLen);
				}
				readFiles.add(file);
				closeFileHandlers(is, os);
			}
		} catch (ZipException e) {
			s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
			return decompressZipFileAlone(folder, zipFilePath);
		} catch (Exception e) {
			s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
		} finally {
			try {
				// Closes the streams of an entry interrupted by an error; after a normal loop they
				// are already closed.
				closeFileHandlers(is, os);
			} catch (IOException e) {
				s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
			}
		}
		return findLargestFile(readFiles);
	}

	/**
	 * Closes the output before the input; if closing the output throws, the exception reaches the
	 * caller before the input is closed.
	 */
	public static void closeFileHandlers(net.lingala.zip4j.io.ZipInputStream is, OutputStream os) throws IOException {
		if (os != null) {
			os.close();
			os = null;
		}
		if (is != null) {
			is.close();
			is = null;
		}
	}


	/**
	 * Builds the entry's path under folder and rejects it if its canonical form, with ".." and
	 * symbolic links resolved, lies outside the canonical folder. Example: folder
	 * /tmp/a.zip-folder with entry ../../etc/x resolves to /etc/x and throws IOException. The
	 * returned File is the uncanonicalized path.
	 */
	private static File resolveEntryFile(String folder, String entryName) throws IOException {
		final File baseDir = new File(folder).getCanonicalFile();
		final File entryFile = new File(folder + File.separator + entryName);
		if (!entryFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Archive entry is outside of the target folder: " + entryName);
		}
		return entryFile;
	}

	/**
	 * Returns the file with the greatest length. A tie keeps the earlier file because only a
	 * strictly larger size replaces it, so sizes 10, 30, 30 pick the second. File.length reports 0
	 * for a missing file, and null or empty input gives null.
	 */
	public static File findLargestFile(List<File> files) {
		try {
			if (files == null || files.size() == 0) {
				return null;
			}

			if (files.size() == 1) {
				return files.get(0);
			}
			File largestFile = files.get(0);
			long largestFileSize = largestFile.length();
			File newFile = null;
			long newFileSize = 0;
			for (int counter = 1; counter < files.size(); counter ++) {
				newFile = files.get(counter);
				newFileSize = newFile.length();
				if (largestFileSize < newFileSize) {
					largestFile = newFile;
					largestFileSize = newFileSize;
				}
			}
			return largestFile;
		} catch (Exception e) {
			s_logger.error("Failed to find largest file: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Extracts zip entries one at a time, reading each right after it is written and collecting
	 * one line list per entry in archive order. Each read deletes the extraction folder, so at
	 * most one extracted entry sits on disk at a time. On any failure the lists gathered so far
	 * are dropped and null is returned.
	 */
	private static List<List<String>> decompressZipFileAndReadFileContents
	(String folder, String zipFilePath) {

		byte[] buffer = new byte[1024];
		List<List<String>> allContents = new ArrayList<List<String>>();
		try (final ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
			ZipEntry ze = zis.getNextEntry();
			File newFile = null;
			while(ze != null) {
				String fileName = ze.getName();
				newFile = resolveEntryFile(folder, fileName);
				new File(newFile.getParent()).mkdirs();
				try (final FileOutputStream fos = new FileOutputStream(newFile)) {
					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}
				allContents.add(readDecompressedFileEntryWithMultipleCharset(newFile, folder, newFile.getAbsolutePath()));
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			return allContents;
		} catch (Exception e) {
			s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Writes the expanded bytes to gzipFilePath + "-decompressed", replacing any file of that
	 * name; on failure, returns null.
	 */
	public static File decompressGZipFile(String gzipFilePath) {
		byte[] buffer = new byte[1024];
		String decompressedFile = gzipFilePath + "-decompressed";
		try (FileInputStream fis = new FileInputStream(gzipFilePath);
				GZIPInputStream gzis = new GZIPInputStream(fis);
				FileOutputStream out = new FileOutputStream(decompressedFile)) {
			int len;
			while ((len = gzis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return new File(decompressedFile);
		} catch (Exception e) {
			s_logger.error("Failed to decompressGZipFile: " + gzipFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * 
	 * @param filePath
	 * @return True if the compressed file has multiple entries, else it returns false
	 */
	public static boolean isCompressedFileWithMultipleEntries(String filePath) {
		// Counts through nested zips with getMultiFileCount. An outer zip holding one inner zip
		// with two logs counts 2 and returns true, while a zip with a single file returns false.
		try {
			if (isZipFile(filePath)) {
				return isContainChild(filePath);
			}
		} catch (Exception e) {
			s_logger.error("Failed in isCompressedFileWithMultipleEntries: " + filePath + " - " 
					+ ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}


	/**
	 * Counts non-directory entries and descends into entries whose names look like zips by
	 * wrapping the same stream in a new ZipInputStream, so nested archives are read in place
	 * without extraction. An error is logged and the count reached so far is returned.
	 */
	public static int getMultiFileCount(InputStream compressedInput, String name) 
			throws IOException {
		int counter = 0;
		try {
			ZipInputStream input = new ZipInputStream(compressedInput);
			ZipEntry entry = null;
			while ((entry = input.getNextEntry()) != null) {
				s_logger.info("Found " + entry.getName());
				if (!entry.isDirectory()) {
					if (isZipFile(entry.getName())) {
						// The inner ZipInputStream reads the nested entry's bytes through the
						// outer stream; closing it would also close the outer stream, which the
						// loop still reads.
						counter += getMultiFileCount(input, name + "/" + entry.getName());
					} else {
						++counter;
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Error in getMultiFileCount: " + e);
		}
		return counter;
	}


	/**
	 * True when more than one file is found, counting inside nested zips; any error gives false.
	 */
	public static boolean isContainChild(String filePath) {
		try {
			File file = new File(filePath);  
			try (FileInputStream input = new FileInputStream(file)) {
				int counter = getMultiFileCount(input, file.toString());
				return (counter > 1) ? Boolean.TRUE : Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Error in isZipContainChild: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * For a zip, hands the open stream to checkMultpleFiles with filePath + "-folder" as the
	 * extraction folder. A non-zip path gets an empty list, and an error gives null.
	 */
	public static List<List<String>> readCompressedFileWithMultipleEntries(String filePath) {
		byte[] buffer = new byte[1024];
		List<List<String>> allContents = new ArrayList<List<String>>();
		try {
			final String decompressedFolder = filePath + "-folder";
			File file = new File(filePath);  
			try (FileInputStream input = new FileInputStream(file)) {
				if (isZipFile(filePath)) {
					return checkMultpleFiles(input, file.toString(), decompressedFolder, buffer);
				}
			}
			return allContents;
		} catch (Exception e) {
			s_logger.error("Failed in readCompressedFileWithMultipleEntries: " + filePath + " - " 
					+ ExceptionUtil.getDetails(e));
		}
		return null; 
	}


	/**
	 * Walks the zip's entries. Nested zips go to checkChild on the same stream; other files are
	 * extracted, read and deleted one at a time through
	 * readDecompressedFileEntryWithMultipleCharset. The result holds one line list per leaf file
	 * in archive order. Errors are logged and the lists gathered so far are returned; name, the
	 * outer archive path, is what read failures are logged under.
	 */
	public static List<List<String>> checkMultpleFiles
	(InputStream compressedInput, String name, String decompressedFolder, byte[] buffer) 
			throws IOException {
		List<List<String>> allContents = new ArrayList<List<String>>();
		try {
			ZipInputStream input = new ZipInputStream(compressedInput);
			ZipEntry entry = null;
			File decompressedFile = null;
			while ((entry = input.getNextEntry()) != null) {
				s_logger.info("Found " + entry.getName());
				if (!entry.isDirectory()) {
					String fileName = entry.getName();
					// Resolving the name first also checks a nested zip's name, though only plain
					// files are written to that path.
					decompressedFile = resolveEntryFile(decompressedFolder, fileName);
					if (isZipFile(entry.getName())) {
						allContents = checkChild(input, name + "/" + entry.getName(), decompressedFolder, buffer, allContents);
					} else {
						new File(decompressedFile.getParent()).mkdirs();
						final FileOutputStream fos = new FileOutputStream(decompressedFile);
						int len;
						while ((len = input.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						allContents.add(readDecompressedFileEntryWithMultipleCharset(
								decompressedFile, decompressedFolder, name));
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Error in checkMultpleFiles: " + e);
		}
		return allContents;
	}


	/**
	 * Does the same walk as checkMultpleFiles for a nested zip, adding to the caller's allContents
	 * and returning it; name grows per level, as in outer.zip/inner.zip, for the log lines.
	 */
	public static List<List<String>> checkChild
	(InputStream compressedInput, String name, String decompressedFolder, 
			byte[] buffer, List<List<String>> allContents) throws IOException {
		try {
			ZipInputStream input = new ZipInputStream(compressedInput);
			ZipEntry entry = null;
			File decompressedFile = null;
			while ((entry = input.getNextEntry()) != null) {
				s_logger.info("Found " + entry.getName() + " in " + name);
				if (!entry.isDirectory()) {
					String fileName = entry.getName();
					decompressedFile = resolveEntryFile(decompressedFolder, fileName);
					if (isZipFile(entry.getName())) {
						allContents = checkChild(input, name + "/" + entry.getName(), decompressedFolder, buffer, allContents);
					} else {
						new File(decompressedFile.getParent()).mkdirs();
						final FileOutputStream fos = new FileOutputStream(decompressedFile);
						int len;
						while ((len = input.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						allContents.add(readDecompressedFileEntryWithMultipleCharset(
								decompressedFile, decompressedFolder, name));
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Error in checkChild: " + e);
		}
		return allContents;
	}


	/**
	 * To delete a single file or directory or folder
	 * @param filePath - Path of the file to be deleted
	 * 
	 */
	public static void delete(String filePath) {
		try {
			File file = new File(filePath);  
			if(!file.exists()) {
				s_logger.info("File doesn't exist");
			} else {
				s_logger.info("File exist");
				// Folders are removed with their contents through FileUtils.deleteDirectory; any
				// failure is logged rather than thrown.
				if(file.isDirectory()) { 
					FileUtils.deleteDirectory(file);
				} else { 
					Path fileToDeletePath = Paths.get(filePath); 	
					Files.delete(fileToDeletePath); 
				} 
				s_logger.info("Deleted file successfully: " + filePath);
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete File: " + filePath + ", because: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * To delete multiple files or directory or folders
	 * @param filePaths - Path of the files to be deleted
	 * 
	 */
	public static void delete(File[] filePaths) {
		// A null array throws NullPointerException here, since the loop is outside any try.
		for(File filePath : filePaths) {
			delete(filePath.toString());
		}
	}

	/**
	 * Opens the file and delegates with CLOSE_STREAM; a missing file is logged and reported as not
	 * binary.
	 */
	public static Boolean isBinaryFile(File f) {
		try {
			FileInputStream in = new FileInputStream(f);
			return isBinaryFile(in);
		} catch (Exception e) {
			s_logger.error("isBinaryFile: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}


	/**
	 * The try-with-resources closes the stream whatever closeStream says, so the flag only decides
	 * whether it is also closed inside.
	 */
	public static Boolean isBinaryFile(File f,boolean closeStream) {
		try (FileInputStream in = new FileInputStream(f)) {
			return isBinaryFile(in, closeStream);
		} catch (Exception e) {
			s_logger.error("isBinaryFile: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}


	/**
	 * Named values for the closeStream argument of isBinaryFile.
	 */
	public static Boolean CLOSE_STREAM = Boolean.TRUE;


	public static Boolean NO_CLOSE_STREAM = Boolean.FALSE;


	public static Boolean isBinaryFile(InputStream in) {
		return isBinaryFile(in, CLOSE_STREAM);
	}

	/**
	 * Samples up to 1024 bytes, sized by available(), which for a file stream is the number of
	 * bytes left. Any byte below 0x09 marks the data binary at once. Tab, line feed, form feed,
	 * carriage return and printable ASCII count as text; every other byte counts as other. Errors
	 * give FALSE.
	 */
	public static Boolean isBinaryFile(InputStream in, Boolean closeStream) {
		try {
			int size = in.available();
			if(size > 1024) size = 1024;
			byte[] data = new byte[size];
			in.read(data);
			if (closeStream) {
				in.close();
			}
			int ascii = 0;
			int other = 0;

			for(int i = 0; i < data.length; i++) {
				int b = data[i] & 0xFF;
				if( b < 0x09 ) return true;

				if( b == 0x09 || b == 0x0A || b == 0x0C || b == 0x0D ) ascii++;
				else if( b >= 0x20  &&  b <= 0x7E ) ascii++;
				else other++;
			}

			// With no other bytes the data is text. Otherwise integer percentages decide: 96 other
			// bytes in 100 gives 9600 / 100 = 96, above 95, so binary, while 95 in 100 gives 95
			// and counts as text.
			if( other == 0 ) return false;
			return 100 * other / (ascii + other) > 95;
		} catch (Exception e) {
			s_logger.error("isBinaryFile: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}


	/**
	 * Delegates to StringParserUtil.ploughFromStart with "."; a null result returns the name
	 * unchanged, and an invalid name or an exception gives "".
	 */
	public static String removeFileExtension(String fileName) {
		try {
			if (!StringUtil.isValid(fileName)) {
				return "";
			}
			String fileNameWithOutExtension = StringParserUtil.ploughFromStart(fileName, "."); 
			if (fileNameWithOutExtension == null) {
				return fileName;
			}
			return fileNameWithOutExtension;
		} catch (Exception e) {
			s_logger.error("Failed to remove extension: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}


	/**
	 * Tries StringParserUtil.ploughFromLast with the platform separator first, then
	 * Path.getFileName. If both give nothing valid the input is returned, and an exception, such
	 * as a path that cannot be parsed, gives "".
	 */
	public static String extractFileName(String originalFilePath) {
		try {
			String fileName = StringParserUtil.ploughFromLast(originalFilePath, File.separator, File.separator.length());
			if (!StringUtil.isValid(fileName)) {
				Path p = Paths.get(originalFilePath);
				fileName = p.getFileName().toString();
			}
			if (!StringUtil.isValid(fileName)) {
				return originalFilePath;
			}
			return fileName;
		} catch (Exception e) {
			s_logger.error("Failed to extract file name: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}


	/**
	 * To decompress the file which is compressed by XZ compression algorithm, the below jars are to be used;
	 * 	1. commons-compress
		2. xz
	 * @param xzFilePath
	 * @return
	 */
	public static File decompressXZFile(String xzFilePath) {
		try {
			File decompressedFile = null;
			final String decompressedFile1 = xzFilePath + "-decompressed";
			// The try-with-resources closes the decompressor, output and input in reverse order of
			// opening. The output at xzFilePath + "-decompressed" replaces any earlier file of
			// that name, and a failure logs and returns null.
			try (InputStream fin = Files.newInputStream(Paths.get(xzFilePath));
					final BufferedInputStream in = new BufferedInputStream(fin);
					final OutputStream out = Files.newOutputStream(Paths.get(decompressedFile1));
					final XZCompressorInputStream xzIn = new XZCompressorInputStream(in)) {
				final byte[] buffer = new byte[1024];
				int n = 0;
				while (-1 != (n = xzIn.read(buffer))) {
					out.write(buffer, 0, n);
				}
			}
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress XZ File: " + xzFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * To decompress the file which are compressed by LZMA compression algorithm, the below jars are to be used;
	 *  1. commons-compress <br>
	 * 	2. xz
	 * @param lzmaFilePath
	 * @return
	 */
	public static File decompressLzmaFile(String lzmaFilePath) {
		try {
			File decompressedFile = null;
			// Writes to lzmaFilePath + "-decompressed", replacing any earlier file. The streams
			// are closed explicitly after the copy, and closing lzmaIn also closes the buffered
			// and file streams it wraps.
			InputStream fin = Files.newInputStream(Paths.get(lzmaFilePath));
			final BufferedInputStream in = new BufferedInputStream(fin);
			final String decompressedFile1 = lzmaFilePath + "-decompressed";
			final OutputStream out = Files.newOutputStream(Paths.get(decompressedFile1));
			final LZMACompressorInputStream lzmaIn = new LZMACompressorInputStream(in);
			final byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = lzmaIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			lzmaIn.close();
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress LZMA File: " + lzmaFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Uses the same copy pattern as decompressLzmaFile, decoding with DeflateCompressorInputStream
	 * under its default parameters.
	 */
	public static File decompressDeflateFile(String deflateFilePath) {
		 try {
			File decompressedFile = null;
			InputStream fin = Files.newInputStream(Paths.get(deflateFilePath));
			final BufferedInputStream in = new BufferedInputStream(fin);
			final String decompressedFile1 = deflateFilePath + "-decompressed";
			final OutputStream out = Files.newOutputStream(Paths.get(decompressedFile1));
			final DeflateCompressorInputStream defIn = new DeflateCompressorInputStream(in);
			final byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = defIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			defIn.close();
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress DEFLATE File: " + deflateFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Uses the same copy pattern; FramedSnappyCompressorInputStream reads the framed Snappy stream
	 * format.
	 */
	public static File decompressSnappyFile(String snappyFilePath) {
		try {
			File decompressedFile = null;
			InputStream fin = Files.newInputStream(Paths.get(snappyFilePath));
			final BufferedInputStream in = new BufferedInputStream(fin);
			final String decompressedFile1 = snappyFilePath + "-decompressed";
			final OutputStream out = Files.newOutputStream(Paths.get(decompressedFile1));
			final FramedSnappyCompressorInputStream zIn = new FramedSnappyCompressorInputStream(in);
			final byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = zIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			zIn.close();
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress Snappy File: " + 
					snappyFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Uses the same copy pattern, reading the framed LZ4 format through
	 * FramedLZ4CompressorInputStream.
	 */
	public static File decompressLz4File(String lz4FilePath) {
		try {
			File decompressedFile = null;
			InputStream fin = Files.newInputStream(Paths.get(lz4FilePath));
			final BufferedInputStream in = new BufferedInputStream(fin);
			final String decompressedFile1 = lz4FilePath + "-decompressed";
			final OutputStream out = Files.newOutputStream(Paths.get(decompressedFile1));
			final FramedLZ4CompressorInputStream zIn = new FramedLZ4CompressorInputStream(in);
			final byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = zIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			zIn.close();
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress LZ4 File: " + lz4FilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Uses the same copy pattern with ZstdCompressorInputStream; output goes to lz4FilePath +
	 * "-decompressed".
	 */
	public static File decompressZstandardFile(String lz4FilePath) {
		try {
			File decompressedFile = null;
			InputStream fin = Files.newInputStream(Paths.get(lz4FilePath));
			final BufferedInputStream in = new BufferedInputStream(fin);
			final String decompressedFile1 = lz4FilePath + "-decompressed";
			final OutputStream out = Files.newOutputStream(Paths.get(decompressedFile1));
			final ZstdCompressorInputStream zsIn = new ZstdCompressorInputStream(in);
			final byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = zsIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			zsIn.close();
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress Zstandard File: " + 
					lz4FilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Uses the same copy pattern with BZip2CompressorInputStream, writing bZip2FilePath +
	 * "-decompressed".
	 */
	public static File decompressBZip2File(String bZip2FilePath) {
		try {
			File decompressedFile = null;
			InputStream fin = Files.newInputStream(Paths.get(bZip2FilePath));
			final BufferedInputStream in = new BufferedInputStream(fin);
			final String decompressedFile1 = bZip2FilePath + "-decompressed";
			final OutputStream out = Files.newOutputStream(Paths.get(decompressedFile1));
			final BZip2CompressorInputStream bzIn = new BZip2CompressorInputStream(in);
			final byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = bzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			bzIn.close();
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress bZip2 File: " + 
					bZip2FilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Gunzips and walks the tar, writing every regular entry into one output file in archive
	 * order. The first entry truncates tgzFilePath + "-decompressed" and later entries append, so
	 * a.log of 10 bytes followed by b.log of 20 bytes gives a 30-byte file. Entry names are not
	 * used, so no folder is created.
	 */
	public static File decompressTGZFile(String tgzFilePath) {
		try {
			File decompressedFile = null;
			InputStream fin = Files.newInputStream(Paths.get(tgzFilePath));
			final BufferedInputStream in = new BufferedInputStream(fin);
			final String decompressedFile1 = tgzFilePath + "-decompressed";
			final GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(in);
			final TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);
			TarArchiveEntry entry = null;
			boolean append = false;
			while ((entry = tarIn.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				} else {
					byte data[] = new byte[1024];
					final FileOutputStream fos = new FileOutputStream(decompressedFile1, append);
					append = true;
					final BufferedOutputStream dest = new BufferedOutputStream(fos, 1024);
					int count;
					// tarIn.read returns -1 at the end of the current entry, so each inner loop
					// copies exactly one entry.
					while ((count = tarIn.read(data, 0, 1024)) != -1) {
						dest.write(data, 0, count);
					}
					dest.close();
				}
			}
			tarIn.close();
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress TGZ file: " + tgzFilePath + " - " 
					+ ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Uses the same copy pattern with ZCompressorInputStream for Unix compress data, writing
	 * zFilePath + "-decompressed".
	 */
	public static File decompressZFile(String zFilePath) {
		try {
			File decompressedFile = null;
			InputStream fin = Files.newInputStream(Paths.get(zFilePath));
			final BufferedInputStream in = new BufferedInputStream(fin);
			final String decompressedFile1 = zFilePath + "-decompressed";
			final OutputStream out = Files.newOutputStream(Paths.get(decompressedFile1));
			final ZCompressorInputStream zIn = new ZCompressorInputStream(in);
			final byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = zIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			zIn.close();
			decompressedFile = new File(decompressedFile1);
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompress Z File: " + zFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
 
}
