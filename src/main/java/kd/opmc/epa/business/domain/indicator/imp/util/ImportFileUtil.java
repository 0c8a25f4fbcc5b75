/*
 * Local file storage for imports under a folder in the system temp directory: downloadFile copies
 * a path or file: address into a new temp file, uploadFile and saveWorkbook store files in a fresh
 * subfolder, and deleteLocalTempFile removes a temp copy afterwards.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.db.DB;

/**
 * 引入文件的存取：用户上传的文件先下载为本地临时文件，再存入文件服务器目录（java.io.tmpdir/epa-fileserver），
 * 引入模板与结果报告也存于该目录；文件的地址为其路径（或 file: 地址）。
 */
public final class ImportFileUtil {

    private static final Path FILE_SERVER = Path.of(System.getProperty("java.io.tmpdir"), "epa-fileserver");

    private ImportFileUtil() {
    }

    /**
     * 把临时文件服务器上的文件下载为本地临时文件，返回本地路径
     */
    public static String downloadTempFile(String url) throws IOException {
        return downloadFile(url);
    }

    /**
     * 把附件服务器上的文件下载为本地临时文件，返回本地路径
     */
    public static String downloadFile(String url) throws IOException {
        Path source = toPath(url);
        String name = source.getFileName().toString();
        // The temp file keeps the source extension from the last dot, so "scores.xlsx" becomes
        // "epa-import-<random>.xlsx"; a name without a dot gets no extension.
        Path local = Files.createTempFile("epa-import-", name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        Files.copy(source, local, StandardCopyOption.REPLACE_EXISTING);
        return local.toString();
    }

    /**
     * 把本地文件存入文件服务器，返回 serverUrl、uploadId、clientUrl
     */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        String uploadId = String.valueOf(DB.genGlobalLongId());
        // A new global id per upload gives each file its own subfolder, so two uploads with the
        // same file name land in different places.
        Path target = FILE_SERVER.resolve(uploadId).resolve(fileName);
        Files.createDirectories(target.getParent());
        Files.copy(Path.of(localPath), target, StandardCopyOption.REPLACE_EXISTING);
        Map<String, String> result = new HashMap<>(4);
        // The server and client addresses are the same local path.
        result.put("serverUrl", target.toString());
        result.put("uploadId", uploadId);
        result.put("clientUrl", target.toString());
        return result;
    }

    /**
     * 把生成的工作簿存入文件服务器，返回其地址
     */
    public static String saveWorkbook(String fileName, Workbook workbook) throws IOException {
        Path target = FILE_SERVER.resolve(String.valueOf(DB.genGlobalLongId())).resolve(fileName);
        Files.createDirectories(target.getParent());
        // try-with-resources closes only the output stream; the workbook stays open and the caller
        // still has to close it.
        try (OutputStream out = Files.newOutputStream(target)) {
            workbook.write(out);
        }
        return target.toString();
    }

    public static void deleteLocalTempFile(String localPath) throws IOException {
        // Null or empty paths are ignored, and a file that is already gone is not an error.
        if (localPath != null && !localPath.isEmpty()) {
            Files.deleteIfExists(Path.of(localPath));
        }
    }

    /**
     * 文件地址对应的路径
     */
    public static Path toPath(String url) {
        // Addresses starting with file: are parsed as URIs, so escapes such as %20 are decoded;
        // anything else is taken as a plain file path.
        return url.startsWith("file:") ? Path.of(URI.create(url)) : Path.of(url);
    }
}
