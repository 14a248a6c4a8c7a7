/*
 * Reads an uploaded payload from the servlet request body, or from the source named by the
 * "location" parameter, which may be a URL or a file in the upload directory. readPayload opens
 * the stream and picks a content encoding from the Content-Encoding header, then the parameter of
 * that name, then the location's extension. It builds a target path with generateFilePath and
 * hands the stream to the compressed or uncompressed reader. Depending on Mode, those readers keep
 * the lines in memory, write the bytes to the target path, or do both, storing results on the
 * returned FileIdentifier.
 */
package com.renvalor.framework.api;

import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ContentEncodingUnsupported;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtil;
import com.renvalor.util.HttpUncompressUtilFile;
import com.renvalor.util.HttpUncompressUtilMemory;
import com.renvalor.util.S3Reader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.SupportedFileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PayloadReaderOne extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(PayloadReaderOne.class);

    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String FAILED_TO_READ_REQUEST = "Failed to read the request";
    public static final String NO_CONTENT = "No content was present in the request";
    public static final String NO_DATA_IN_LOCATION = "Unable to read data in: ";

    /**
     * Selects where a reader puts the payload: lines held on the FileIdentifier, bytes written to
     * its path, or bytes written and then read back as lines.
     */
    public static enum Mode {
        READ_TO_MEMORY, WRITE_TO_DISK,
        WRITE_TO_DISK_THEN_READ_TO_MEMORY;
    }

    public static final String UNSUPPORTED_ENCODING = " content-encoding format is not supported yet. We support only " + ContentEncoding.getSupportedEncodings();
    public static final String API = "api-";
    public static final String FILE_NAME = "fileName";
    public static final String API_KEY = "apiKey";
    public static final String LOCATION = "location";

    /**
     * The stream is opened before the encoding is looked up, so a bad location fails before any
     * header is checked. Try-with-resources closes the stream once the chosen reader has consumed
     * it, in every mode.
     */
    public static FileIdentifier readPayload(HttpServletRequest request, Mode mode) throws Exception {
        String location = request.getParameter(LOCATION);
        s_logger.error("Location: " + location);

        try (InputStream iStream = (StringUtil.isValid(location) ? getInputStream(location) : request.getInputStream())) {
            ContentEncoding contentEncoding = getContentEncoding(request, location);
            s_logger.error("Content Encoding: " + contentEncoding);

            // generate the file identifier
            FileIdentifier fid = PayloadReaderOne.generateFilePath(request);

            // Only a non-null encoding takes the decompression path; with a null encoding the
            // bytes are read as they arrive.
            if (contentEncoding != null) {
                PayloadReaderOne.readCompressedData(request, mode, contentEncoding, iStream, fid);
            } else {
                PayloadReaderOne.readUnCompressedData(request, mode, iStream, fid);
            }

            return fid;
        }
    }

    protected static void readCompressedData(HttpServletRequest request, Mode mode, ContentEncoding contentEncoding,
                                             InputStream iStream, FileIdentifier fid) throws Exception {
        s_logger.info("Reading compressed data");

        switch (mode) {
            case READ_TO_MEMORY:
                // The decompressed bytes are decoded as UTF-8 in one piece and split by Scanner
                // into lines without their terminators, so "a\nb\n" yields ["a", "b"].
                List<String> content = new ArrayList<>();
                byte[] binary = PayloadReaderOne.readBinaryPayload(contentEncoding, iStream, new HttpUncompressUtilMemory());
                String str = new String(binary, StandardCharsets.UTF_8);
                Scanner scanner = new Scanner(str);

                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    content.add(line);
                }
                scanner.close();
                fid.setContent(content);
                break;
            case WRITE_TO_DISK:
                // The file-backed utility writes the decompressed bytes to fid's path, and the
                // array it returns is not used here.
                PayloadReaderOne.readBinaryPayloadAndValidate(contentEncoding, iStream, fid);
                break;
            case WRITE_TO_DISK_THEN_READ_TO_MEMORY:
                PayloadReaderOne.readBinaryPayloadAndValidate(contentEncoding, iStream, fid);
                fid.setContent(FileUtil.readFileContents(fid.getPath()));
                break;
        }
    }

    protected static void readUnCompressedData(HttpServletRequest request, Mode mode, InputStream iStream, FileIdentifier fid) throws Exception {
        s_logger.info("Reading uncompressed Data in the mode: " + mode);

        switch (mode) {
            case READ_TO_MEMORY:
                // The whole stream is buffered as bytes before S3Reader splits it into lines.
                byte[] bytes = S3Reader.getByteArrayStream(iStream);
                List<String> content = S3Reader.getContent(bytes);
                fid.setContent(content);
                break;
            case WRITE_TO_DISK:
                PayloadReaderOne.writeUncompressedDataToDisk(iStream, fid);
                break;
            case WRITE_TO_DISK_THEN_READ_TO_MEMORY:
                PayloadReaderOne.writeUncompressedDataToDisk(iStream, fid);
                fid.setContent(FileUtil.readFileContents(fid.getPath()));
                break;
        }
    }

    /**
     * An empty body fails here only after FileOutputStream has already created a zero-length file
     * at that path.
     */
    protected static void writeUncompressedDataToDisk(InputStream iStream, FileIdentifier fid) throws Exception {
        if (iStream == null) {
            throw new IllegalStateException(NO_CONTENT);
        }

        try (ReadableByteChannel rbc = Channels.newChannel(iStream);
             FileOutputStream fos = new FileOutputStream(fid.getPath())) {
            // Long.MAX_VALUE is passed as the count so the copy runs until the blocking channel
            // reports end of stream, rather than stopping at a fixed size.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }

        File storedFile = new File(fid.getPath());
        if (!storedFile.exists() || storedFile.length() == 0) {
            throw new IllegalStateException(NO_CONTENT);
        }
    }

    /**
     * A string that parses as a URL is fetched with GET; anything else must be a path inside the
     * upload directory. Every failure, including the upload-directory check, is logged and
     * replaced by an IllegalArgumentException holding NO_DATA_IN_LOCATION plus the location, so
     * callers see one exception type.
     */
    protected static InputStream getInputStream(String location) throws Exception {
        boolean isRemote = isRemoteLocation(location);
        s_logger.error("Is Remote location: " + isRemote);

        try {
            if (isRemote) {
                URL url = new URL(location);
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                huc.setDoInput(Boolean.TRUE);
                // The connect timeout is 30*4*1000 = 120000 ms and the read timeout is 30*60*1000
                // = 1800000 ms.
                huc.setConnectTimeout(30 * 4 * 1000);
                huc.setReadTimeout(30 * 60 * 1000);
                huc.setRequestMethod("GET");
                // Redirects are not followed, so a 3xx reply is not chased to its target.
                huc.setInstanceFollowRedirects(false);
                huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                huc.connect();
                s_logger.info("Downloading object of size: " + huc.getContentLengthLong() + ", HTTP response code: " + huc.getResponseCode());
                return huc.getInputStream();
            } else {
                // a local location only inside the uploadDir folder
                if (!FileUtil.isInUploadDir(location)) {
                    throw new IllegalArgumentException("Not in the upload folder: " + location);
                }
                File file = new File(location);
                return new FileInputStream(file);
            }
        } catch (Exception e) {
            s_logger.error("Failed in getInputStream: " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException(NO_DATA_IN_LOCATION + location);
        }
    }

    public static boolean isRemoteLocation(String location) {
        try {
            new URL(location);
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * A value naming an encoding known only as unsupported raises IllegalArgumentException, which
     * the first catch passes on. Any other exception is logged and yields null, as does finding
     * nothing.
     */
    public static ContentEncoding getContentEncoding(HttpServletRequest request, String fileLocation) {
        try {
            Enumeration headerNames = request.getHeaderNames();
            String ceString = null;
            while (headerNames.hasMoreElements()) {
                String key = (String) headerNames.nextElement();
                if (key.equalsIgnoreCase(CONTENT_ENCODING)) {
                    ceString = request.getHeader(key);
                    break;
                }
            }
            if (ceString == null) {
                ceString = request.getParameter(CONTENT_ENCODING);
            }

            if (ceString != null) {
                ContentEncoding contentEncoding = ContentEncoding.fromType(ceString);
                if (contentEncoding != null) {
                    return contentEncoding;
                }
            }
            // Reached when the value is absent or is not a supported encoding. Only a value
            // recognized by ContentEncodingUnsupported stops the request; an unknown value falls
            // through to the location check.
            if (ContentEncodingUnsupported.fromType(ceString) != null) {
                throw new IllegalArgumentException(ceString + PayloadReaderOne.UNSUPPORTED_ENCODING);
            }

            // For the location "/upload/gc.log.gz", the extension "gz" is passed to
            // ContentEncoding.fromType; a request body without a location never gets an encoding
            // from a name.
            if (StringUtil.isValid(fileLocation)) {
                return PayloadReaderOne.computeContentEncodingFromLocation(fileLocation);
            }
            return null;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            s_logger.error("Failed to compute content encoding: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Passes the text after the last dot to both lookups and accepts the name if either a known
     * file type or a known compression matches.
     */
    public static boolean isFileSupported(String fileName) {
        String fileExtension = FilenameUtils.getExtension(fileName);
        return SupportedFileType.fromType(fileExtension) != null || ContentEncoding.fromType(fileExtension) != null;
    }

    public static ContentEncoding computeContentEncodingFromLocation(String location) {
        String fileExtension = FilenameUtils.getExtension(location);
        return ContentEncoding.fromType(fileExtension);
    }

    /**
     * Applies the same non-empty check as the uncompressed writer, so a payload that decompresses
     * to nothing raises NO_CONTENT.
     */
    protected static void readBinaryPayloadAndValidate(ContentEncoding contentEncoding, InputStream iStream, FileIdentifier fid) throws Exception {
        PayloadReaderOne.readBinaryPayload(contentEncoding, iStream, new HttpUncompressUtilFile(fid.getPath()));

        File storedFile = new File(fid.getPath());
        if (!storedFile.exists() || storedFile.length() == 0) {
            throw new IllegalStateException(NO_CONTENT);
        }
    }

    /**
     * One switch serves both memory and file output by calling the matching method on whichever
     * httpUncompressUtil is passed in. Any constant not listed reaches default and raises
     * IllegalArgumentException naming the supported list.
     */
    public static byte[] readBinaryPayload(ContentEncoding contentEncoding, InputStream iStream,
                                           HttpUncompressUtil httpUncompressUtil) throws IOException {
        switch (contentEncoding) {
            case ZIP:
                s_logger.info("It's zip format");
                return httpUncompressUtil.uncompressZip(iStream);
            case GZ:
                s_logger.info("It's application/gzip format");
                return httpUncompressUtil.uncompressGZ(iStream);
            case XZ:
                s_logger.info("It's xz format");
                return httpUncompressUtil.uncompressXZ(iStream);
            case Z:
                s_logger.info("It's z format");
                return httpUncompressUtil.uncompressZ(iStream);
            case LZMA:
                s_logger.info("It's lzma format");
                return httpUncompressUtil.uncompressLZMA(iStream);
            case DEFLATE:
                s_logger.info("It's deflate format");
                return httpUncompressUtil.uncompressDEFLATE(iStream);
            case SNAPPY:
                s_logger.info("It's sz format");
                return httpUncompressUtil.uncompressSZ(iStream);
            case LZ4:
                s_logger.info("It's lz4 format");
                return httpUncompressUtil.uncompressLZ4(iStream);
            case ZSTD:
                s_logger.info("It's zstd format");
                return httpUncompressUtil.uncompressZSTD(iStream);
            case BZ2:
                s_logger.info("It's bz2 format");
                return httpUncompressUtil.uncompressBZ2(iStream);
            case TAR:
                s_logger.info("It's tar format");
                return httpUncompressUtil.uncompressTAR(iStream);
            case TGZ:
                s_logger.info("It's tgz format");
                return httpUncompressUtil.uncompressTGZ(iStream);
            default:
                s_logger.info("File format not supported");
                throw new IllegalArgumentException(contentEncoding + " format not supported yet. We support only " + ContentEncoding.getSupportedEncodings() + " formats.");
        }
    }

    /**
     * With a fileName, the path is today's shared directory plus the base name plus
     * "--hour-minute-second", unpadded. So "logs/gc.log" at 14:05:09 gives "gc.log--14-5-9", while
     * the FileIdentifier keeps "logs/gc.log" as its name.
     */
    public static FileIdentifier generateFilePath(HttpServletRequest request) {
        String apiKey = request.getParameter(API_KEY);
        String fileName = request.getParameter(FILE_NAME);

        if (StringUtil.isValid(fileName)) {
            Calendar cal = Calendar.getInstance();
            String fileSuffix = "--" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
            // keep only the base name so the file stays inside the shared directory
            String filePath = FileUtil.createTodaysSharedDir() + FilenameUtils.getName(fileName) + fileSuffix;
            return new FileIdentifier(fileName, filePath);
        }

        // Without a fileName, a random UUID plus ".txt" becomes the name. The path is "api-", then
        // the base name of the apiKey parameter, then that name, with no separator between them.
        fileName = UUID.randomUUID() + ".txt";
        String filePath = FileUtil.createTodaysSharedDir() + API + FilenameUtils.getName(apiKey) + fileName;
        return new FileIdentifier(fileName, filePath);
    }
}
