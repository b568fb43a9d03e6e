/*
 * Static checks and cleanup for uploaded files. The name check passes or fails on the extension
 * alone. The content check compares a Word file's first bytes with the signatures held here. The
 * delete helper turns every failure into false instead of throwing. Each failed check throws a
 * BusinessException that carries a ResultCode.
 */
package com.syratra.common.util;

import com.syratra.common.exception.BusinessException;
import com.syratra.common.result.ResultCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class FileUtils {

    /** .doc (OLE2 compound file) and .docx (ZIP) signatures */
    private static final byte[] OLE2_SIGNATURE = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};
    private static final byte[] ZIP_SIGNATURE = {0x50, 0x4B, 0x03, 0x04};

    private FileUtils() {
    }

    /**
     * Only the text after the last '/' or '\' counts, and the extension keeps its dot, so
     * allowedExtensions must hold entries such as ".pdf". For example, "dir\a.b.PDF" gives ".PDF",
     * which matches ".pdf" because case is ignored. A name whose only dot comes first, such as
     * ".docx", has no extension and is refused.
     */
    public static void validateFileType(String fileName, String[] allowedExtensions) {
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int lastDot = name.lastIndexOf('.');
        String extension = lastDot > 0 ? name.substring(lastDot) : "";
        if (extension.isEmpty() || Arrays.stream(allowedExtensions).noneMatch(extension::equalsIgnoreCase)) {
            throw new BusinessException(ResultCode.PARAM_ERROR, "File type not allowed: " + fileName);
        }
    }

    /**
     * Only type "word" is inspected, and every other type passes unread. At most eight bytes are
     * read, so a file shorter than four bytes matches neither signature and is refused.
     */
    public static void validateFileContent(File file, String type, String displayName) {
        if (!"word".equals(type)) {
            return;
        }
        byte[] header;
        try (InputStream in = new FileInputStream(file)) {
            header = in.readNBytes(OLE2_SIGNATURE.length);
        } catch (IOException e) {
            throw new BusinessException(ResultCode.FILE_PROCESS_ERROR, "File cannot be read: " + displayName);
        }
        if (!startsWith(header, OLE2_SIGNATURE) && !startsWith(header, ZIP_SIGNATURE)) {
            throw new BusinessException(ResultCode.PARAM_ERROR, "File is not a valid Word document: " + displayName);
        }
    }

    /**
     * Returns false for null, for a directory or missing path, for a failed delete, or when the
     * security manager forbids access.
     */
    public static boolean safeDelete(File file) {
        try {
            return file != null && file.isFile() && file.delete();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The length guard is needed because a header cut short at end of file is smaller than the
     * signature, and the ranged Arrays.equals would throw rather than return false.
     */
    private static boolean startsWith(byte[] header, byte[] signature) {
        return header.length >= signature.length
                && Arrays.equals(header, 0, signature.length, signature, 0, signature.length);
    }
}
