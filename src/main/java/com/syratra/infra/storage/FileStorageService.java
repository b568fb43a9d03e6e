/*
 * Stores uploaded multipart files and resolves, loads and deletes files by name in the upload and
 * output directories. Every directory passes through resolveStoragePath, which keeps absolute
 * configured paths and places relative or blank ones under the user's home. init runs once after
 * construction, creates the four directories and writes the resolved paths back into the shared
 * AppConfig. store validates an upload, builds a unique sanitized name, writes the file and, for
 * Word files, checks the written content. It deletes the file if that check fails. Every
 * name-based lookup goes through resolveWithin, so a name cannot leave its base directory.
 */
package com.syratra.infra.storage;

import com.syratra.common.exception.BusinessException;
import com.syratra.common.result.ResultCode;
import com.syratra.common.util.FileUtils;
import com.syratra.infra.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import jakarta.annotation.PostConstruct;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class FileStorageService {

    /**
     * This bean is shared. After init has overwritten its directory fields with absolute paths,
     * each later resolveStoragePath call takes the absolute branch and returns the same directory.
     */
    private final AppConfig appConfig;

    /**
     * Runs once after injection. An IOException from any directory creation becomes a
     * BusinessException, which fails creation of this bean.
     */
    @PostConstruct
    public void init() {
        try {
            // The default "uploads" takes the relative branch and yields
            // <home>/word-batch-tools/uploads. The data/uploads fallback is used only when the
            // setting is blank or reduces to empty.
            Path uploadDir = resolveStoragePath(appConfig.getUploadDir(), "data/uploads");
            Path outputDir = resolveStoragePath(appConfig.getOutputDir(), "data/output");
            Path logDir = resolveStoragePath(appConfig.getLogDir(), "logs");
            Path backupDir = resolveStoragePath(appConfig.getBackupDir(), "data/backups");
            Files.createDirectories(uploadDir);
            Files.createDirectories(outputDir);
            Files.createDirectories(logDir);
            Files.createDirectories(backupDir);
            appConfig.setUploadDir(uploadDir.toString());
            appConfig.setOutputDir(outputDir.toString());
            appConfig.setLogDir(logDir.toString());
            appConfig.setBackupDir(backupDir.toString());
            log.info("Storage initialized: upload={}, output={}, log={}, backup={}", uploadDir, outputDir, logDir, backupDir);
        } catch (IOException e) {
            throw new BusinessException("Storage directory initialization failed: " + e.getMessage());
        }
    }

    /**
     * Returns only the generated name, relative to the upload directory, which is the form that
     * getFilePath, load and delete resolve.
     */
    public String store(MultipartFile file) {
        validateFile(file);
        try {
            String originalName = file.getOriginalFilename();
            // The original name may contain / or \ separators, and only the part after the last
            // one is kept, so "C:\docs\report.docx" becomes "report.docx".
            String pureFileName = extractFileName(originalName);
            String extension = getFileExtension(pureFileName);
            // A leading dot counts as part of the base name. For example, ".docx" gives an empty
            // extension and the base ".docx".
            String baseName = sanitizeFileName(getBaseNameOnly(pureFileName));
            // The base is blank when it held only whitespace or control characters. "file" keeps
            // the generated name from starting with an underscore.
            if (baseName.isBlank()) {
                baseName = "file";
            }

            // For example, "report.docx" becomes report_<millis>_<8 hex chars>.docx. The timestamp
            // plus eight characters of a random UUID make collisions unlikely, and the original
            // extension is kept.
            String fileName = baseName + "_" + System.currentTimeMillis() + "_" +
                    UUID.randomUUID().toString().substring(0, 8) +
                    extension;

            // Resolved and created on every call, so a directory removed after startup is
            // recreated before writing.
            Path uploadDir = resolveStoragePath(appConfig.getUploadDir(), "data/uploads");
            Files.createDirectories(uploadDir);
            // Sanitizing removed every separator, so destPath sits directly inside the upload
            // directory.
            Path destPath = uploadDir.resolve(fileName).normalize();
            if (destPath.getParent() != null) {
                Files.createDirectories(destPath.getParent());
            }

            File dest = destPath.toFile();
            file.transferTo(dest);

            // Only .doc and .docx are content-checked, case-insensitively. The check needs the
            // file on disk, so it runs after transferTo. A rejected file is deleted before the
            // original exception is rethrown.
            if (isWordDocument(extension)) {
                try {
                    FileUtils.validateFileContent(dest, "word", pureFileName);
                } catch (BusinessException e) {
                    if (dest.exists()) {
                        dest.delete();
                    }
                    throw e;
                }
            }

            log.info("File stored successfully: {}", fileName);
            return fileName;
        } catch (BusinessException e) {
            throw e;
        } catch (IOException e) {
            log.error("File storage failed", e);
            throw new BusinessException(ResultCode.FILE_PROCESS_ERROR, "File storage failed: " + e.getMessage());
        }
    }

    /**
     * Empty parts are skipped here rather than rejected as store would reject them. The first
     * failing file ends the stream, and files stored before it stay on disk.
     */
    public List<String> storeMultiple(MultipartFile[] files) {
        return Arrays.stream(files)
                .filter(f -> !f.isEmpty())
                .map(this::store)
                .collect(Collectors.toList());
    }

    /**
     * A name that would resolve outside the upload directory, such as "../x", throws PARAM_ERROR
     * instead of returning a path.
     */
    public String getFilePath(String fileName) {
        return resolveWithin(resolveStoragePath(appConfig.getUploadDir(), "data/uploads"), fileName).toString();
    }

    public String getOutputFilePath(String fileName) {
        return resolveWithin(resolveStoragePath(appConfig.getOutputDir(), "data/output"), fileName).toString();
    }

    public File load(String fileName) {
        File file = resolveWithin(resolveStoragePath(appConfig.getUploadDir(), "data/uploads"), fileName).toFile();
        // Only existence is checked, so a directory of that name is returned too. loadOutput
        // additionally requires a regular file.
        if (!file.exists()) {
            throw new BusinessException(ResultCode.FILE_NOT_FOUND, "\u93c2\u56e6\u6b22\u6d93\u5d85\u74e8\u9366? " + fileName);
        }
        return file;
    }

    /**
     * Checks the directories from resolveOutputSearchPaths in order and returns the first regular
     * file found. A name present in several of them therefore resolves to the configured output
     * directory first.
     */
    public File loadOutput(String fileName) {
        for (Path candidateDir : resolveOutputSearchPaths()) {
            File file = resolveWithin(candidateDir, fileName).toFile();
            if (file.exists() && file.isFile()) {
                return file;
            }
        }
        throw new BusinessException(ResultCode.FILE_NOT_FOUND, "Output file not found: " + fileName);
    }

    public boolean delete(String fileName) {
        return delete(fileName, false);
    }

    /**
     * Returns safeDelete's result unchanged. A name that escapes the chosen directory throws
     * instead of returning false.
     */
    public boolean delete(String fileName, boolean isOutput) {
        Path dir = isOutput
                ? resolveStoragePath(appConfig.getOutputDir(), "data/output")
                : resolveStoragePath(appConfig.getUploadDir(), "data/uploads");
        File file = resolveWithin(dir, fileName).toFile();
        return FileUtils.safeDelete(file);
    }

    /**
     * Both paths are made absolute and normalized before comparing, so ".." is collapsed first.
     * With base /h/up, "a/../b" gives /h/up/b and passes, while "../x" gives /h/x and is rejected.
     * An empty name resolves to the base itself and passes.
     */
    private Path resolveWithin(Path baseDir, String fileName) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /h/upload does not count as inside
        // /h/up.
        if (!resolved.startsWith(base)) {
            throw new BusinessException(ResultCode.PARAM_ERROR, "Invalid file name: " + fileName);
        }
        return resolved;
    }

    /**
     * Checks run in this order: presence, name, size, then extension. An oversized file with a
     * disallowed extension therefore reports the size error.
     */
    private void validateFile(MultipartFile file) {
        if (file == null || file.isEmpty()) {
            throw new BusinessException(ResultCode.PARAM_MISSING, "Upload file is empty");
        }
        
        String originalName = file.getOriginalFilename();
        if (originalName == null || originalName.isEmpty()) {
            throw new BusinessException(ResultCode.PARAM_ERROR, "File name is invalid");
        }
        
        if (file.getSize() > appConfig.getMaxFileSize()) {
            throw new BusinessException(ResultCode.FILE_TOO_LARGE,
                "File size exceeds limit: " + (appConfig.getMaxFileSize() / 1024 / 1024) + "MB");
        }
        
        FileUtils.validateFileType(originalName, appConfig.getAllowedExtensions());
    }

    /**
     * After init this returns the same path as the stored configuration value.
     */
    public String getUploadDir() {
        return resolveStoragePath(appConfig.getUploadDir(), "data/uploads").toString();
    }

    public String getOutputDir() {
        return resolveStoragePath(appConfig.getOutputDir(), "data/output").toString();
    }

    public File getOutputDirectory() {
        return resolveStoragePath(appConfig.getOutputDir(), "data/output").toFile();
    }

    private boolean isWordDocument(String extension) {
        if (extension == null) return false;
        String ext = extension.toLowerCase();
        return ".doc".equals(ext) || ".docx".equals(ext);
    }

    private String extractFileName(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        // If the name ends with a separator, as in "dir/", the whole string is returned unchanged.
        // Sanitizing later turns the slash into _.
        int lastSeparator = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        if (lastSeparator >= 0 && lastSeparator < filePath.length() - 1) {
            return filePath.substring(lastSeparator + 1);
        }
        return filePath;
    }

    private String getFileExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        int lastDot = fileName.lastIndexOf('.');
        // Because the check is lastDot > 0, a leading dot means no extension. The returned
        // extension keeps its dot and its case.
        return lastDot > 0 ? fileName.substring(lastDot) : "";
    }

    private String getBaseNameOnly(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        int lastDot = fileName.lastIndexOf('.');
        return lastDot > 0 ? fileName.substring(0, lastDot) : fileName;
    }

    private String sanitizeFileName(String name) {
        if (name == null) return "";
        // Replaces \ / : * ? " < > | with _, strips control characters, then trims. For example,
        // "a:b?" becomes "a_b_".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("[\\p{Cntrl}]", "").trim();
    }

    // Absolute paths are used as-is; empty or relative ones are placed under ~/word-batch-tools
    private Path resolveStoragePath(String configuredPath, String defaultSubDir) {
        // Example with home /home/u: a null or blank value gives
        // /home/u/word-batch-tools/<defaultSubDir>. A leading "../" survives stripping, and
        // normalize then lifts the result out of word-batch-tools, so "../x" gives /home/u/x.
        String raw = configuredPath == null ? "" : configuredPath.trim();
        if (raw.isEmpty()) {
            return Paths.get(System.getProperty("user.home"), "word-batch-tools", defaultSubDir).toAbsolutePath().normalize();
        }

        Path path = Paths.get(raw);
        if (path.isAbsolute()) {
            return path.toAbsolutePath().normalize();
        }

        // Backslashes become /, so "./data\out" ends up as data/out. Only one leading ./ is
        // removed, then every leading slash. Leading slashes reach this point only when Paths did
        // not treat the value as absolute.
        String normalizedRaw = raw.replace("\\", "/");
        if (normalizedRaw.startsWith("./")) {
            normalizedRaw = normalizedRaw.substring(2);
        }
        while (normalizedRaw.startsWith("/")) {
            normalizedRaw = normalizedRaw.substring(1);
        }

        // Values such as "./" or "\" reduce to empty here and fall back to defaultSubDir.
        if (normalizedRaw.isEmpty()) {
            normalizedRaw = defaultSubDir;
        }

        return Paths.get(System.getProperty("user.home"), "word-batch-tools", normalizedRaw)
                .toAbsolutePath()
                .normalize();
    }

    // Configured output dir first, then fallbacks relative to the working directory
    private List<Path> resolveOutputSearchPaths() {
        Path configured = resolveStoragePath(appConfig.getOutputDir(), "data/output");
        // The four fallback directories are resolved against the JVM working directory, so what
        // they find depends on where the process was started.
        Path userDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
        return Arrays.asList(
                configured,
                userDir.resolve("data/output").toAbsolutePath().normalize(),
                userDir.resolve("output").toAbsolutePath().normalize(),
                userDir.resolve("word-batch-app/data/output").toAbsolutePath().normalize(),
                userDir.resolve("word-batch-tools-java/word-batch-app/data/output").toAbsolutePath().normalize()
        );
    }
}
