package com.syratra.infra.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratra.Application;
import com.syratra.common.exception.BusinessException;
import com.syratra.common.result.ResultCode;
import com.syratra.infra.config.AppConfig;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Boots the full application on a random port, with each storage folder redirected into one JUnit
 * temporary directory. It then drives FileStorageService through storing, finding, deleting and
 * refusing files. Every refusal is checked through the ResultCode of the BusinessException it
 * throws. All tests share one context, so settings they change, such as the maximum file size or
 * system properties, are put back in finally blocks.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileStorageServiceTest {

    /**
     * These arrays begin with the same bytes as the signatures in FileUtils, so they pass the Word
     * content check. The test below shrinks the size limit to 3 bytes so that DOC, at 8 bytes, is
     * too large.
     */
    private static final byte[] DOCX = {0x50, 0x4B, 0x03, 0x04, 1, 2};
    private static final byte[] DOC = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};

    /**
     * It is static because the static property source below reads it before the Spring context is
     * built.
     */
    @TempDir
    static Path storage;

    @Autowired
    private FileStorageService storageService;

    @Autowired
    private AppConfig appConfig;

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void storageDirs(DynamicPropertyRegistry registry) {
        // Each app.X-dir property points to storage/X. For example, app.upload-dir becomes
        // storage/upload.
        for (String dir : new String[] {"upload", "output", "log", "backup"}) {
            registry.add("app." + dir + "-dir", () -> storage.resolve(dir).toString());
        }
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void startsOnAppPortWithStorageFolders(CapturedOutput output) throws Exception {
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // which the second context then claims.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String home = System.getProperty("user.home");
        // A relative or empty directory setting is expected to resolve under
        // user.home/word-batch-tools, so user.home is pointed at the temp folder. "./start/up"
        // should end up at word-batch-tools/start/up, and an empty log dir at
        // word-batch-tools/logs. Absolute paths are kept as given.
        System.setProperty("user.home", storage.toString());
        try (ConfigurableApplicationContext context = SpringApplication.run(Application.class,
                "--app.port=" + port, "--app.upload-dir=./start/up", "--app.output-dir=" + storage.resolve("start/out"),
                "--app.log-dir=", "--app.backup-dir=" + storage.resolve("start/backup"))) {
            assertEquals(port, ((WebServerApplicationContext) context).getWebServer().getPort());
        } finally {
            System.setProperty("user.home", home);
        }
        // The context is already closed here, so this shows the folders are created at startup and
        // stay after shutdown.
        for (String dir : new String[] {"word-batch-tools/start/up", "start/out", "word-batch-tools/logs", "start/backup"}) {
            assertTrue(Files.isDirectory(storage.resolve(dir)), dir);
        }
        assertTrue(output.getOut().contains("Storage initialized"));
    }

    @Test
    void everyRequestPassesSecurity() {
        // A 404 rather than an authentication refusal shows the POST reached request routing.
        assertEquals(404, rest.postForEntity("/no-such-path", "x", String.class).getStatusCode().value());
    }

    @Test
    void storesUploadsUnderUniqueSanitisedNames() throws Exception {
        // The directory part is dropped, ':' becomes '_', and a run of digits plus eight word
        // characters is appended while the extension's case is kept.
        String name = storageService.store(new MockMultipartFile("f", "dir/my:report.DOCX", null, DOCX));
        assertTrue(name.matches("my_report_\\d+_\\w{8}\\.DOCX"), name);
        assertTrue(Files.exists(storage.resolve("upload").resolve(name)));

        List<String> names = storageService.storeMultiple(new MockMultipartFile[] {
                new MockMultipartFile("f", "a.doc", null, DOC),
                new MockMultipartFile("f", "empty.pdf", null, new byte[0]),
                new MockMultipartFile("f", "a.doc", null, DOC)});
        // Three files go in and two names come out, because the empty file is skipped without
        // failing the batch. The two identical "a.doc" uploads still get distinct stored names.
        assertEquals(2, names.size());
        assertFalse(names.get(0).equals(names.get(1)));
    }

    @Test
    void refusesBadUploadsAndLeavesNoFile() throws Exception {
        long before = Files.list(storage.resolve("upload")).count();
        // An empty file gives PARAM_MISSING even though ".pdf" is accepted in other tests.
        assertRefused(ResultCode.PARAM_MISSING, () -> storageService.store(new MockMultipartFile("f", "a.pdf", null, new byte[0])));
        assertRefused(ResultCode.PARAM_ERROR, () -> storageService.store(new MockMultipartFile("f", null, null, DOC)));
        assertRefused(ResultCode.PARAM_ERROR, () -> storageService.store(new MockMultipartFile("f", "a.exe", null, DOC)));
        assertRefused(ResultCode.PARAM_ERROR, () -> storageService.store(new MockMultipartFile("f", "noext", null, DOC)));
        // The name passes, but the text bytes fail the Word signature check.
        assertRefused(ResultCode.PARAM_ERROR, () -> storageService.store(new MockMultipartFile("f", "fake.docx", null, "text".getBytes())));
        Long maxFileSize = appConfig.getMaxFileSize();
        appConfig.setMaxFileSize(3L);
        try {
            assertRefused(ResultCode.FILE_TOO_LARGE, () -> storageService.store(new MockMultipartFile("f", "a.pdf", null, DOC)));
        } finally {
            // The limit is restored because the AppConfig bean is shared with every other test in
            // this context.
            appConfig.setMaxFileSize(maxFileSize);
        }
        // An unchanged entry count shows that no refused upload left a file behind.
        assertEquals(before, Files.list(storage.resolve("upload")).count());
    }

    @Test
    void findsUploadAndOutputFiles() throws Exception {
        String name = storageService.store(new MockMultipartFile("f", "a.pdf", null, DOC));
        assertEquals(storage.resolve("upload").resolve(name).toString(), storageService.getFilePath(name));
        assertEquals(storageService.getFilePath(name), storageService.load(name).getPath());

        Files.writeString(storage.resolve("output/result.pdf"), "x");
        assertEquals(storageService.getOutputFilePath("result.pdf"), storageService.loadOutput("result.pdf").getPath());
        assertEquals(storage.resolve("output").toFile(), storageService.getOutputDirectory());

        String workDir = System.getProperty("user.dir");
        Files.createDirectories(storage.resolve("work/output"));
        Files.writeString(storage.resolve("work/output/fallback.pdf"), "x");
        // The file exists only under user.dir/output, so loadOutput is expected to find it by
        // falling back to that folder.
        System.setProperty("user.dir", storage.resolve("work").toString());
        try {
            assertEquals(storage.resolve("work/output/fallback.pdf").toFile(), storageService.loadOutput("fallback.pdf"));
        } finally {
            System.setProperty("user.dir", workDir);
        }
    }

    @Test
    void refusesMissingFilesAndClimbingNames() {
        assertRefused(ResultCode.FILE_NOT_FOUND, () -> storageService.load("missing.pdf"));
        assertRefused(ResultCode.FILE_NOT_FOUND, () -> storageService.loadOutput("missing.pdf"));
        // "../x" is refused as PARAM_ERROR before any lookup, not reported as missing.
        assertRefused(ResultCode.PARAM_ERROR, () -> storageService.getFilePath("../x"));
        assertRefused(ResultCode.PARAM_ERROR, () -> storageService.loadOutput("../x"));
        assertRefused(ResultCode.PARAM_ERROR, () -> storageService.delete("../x", true));
    }

    @Test
    void deletesUploadAndOutputFiles() throws Exception {
        String name = storageService.store(new MockMultipartFile("f", "a.pdf", null, DOC));
        assertTrue(storageService.delete(name));
        // A second delete of the same name returns false instead of throwing.
        assertFalse(storageService.delete(name));

        Files.writeString(storage.resolve("output/done.pdf"), "x");
        // The true flag points the delete at the output folder.
        assertTrue(storageService.delete("done.pdf", true));
        assertFalse(storageService.delete("done.pdf", true));
    }

    private static void assertRefused(ResultCode code, Executable call) {
        // The call must throw a BusinessException, and that exception's code must equal the
        // expected one.
        assertEquals(code, assertThrows(BusinessException.class, call).getCode());
    }
}
