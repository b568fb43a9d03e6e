/*
 * Binds the settings under the app prefix to fields, using the defaults shown when a key is
 * absent. Lombok generates the accessors. FileStorageService reads the four directory fields and
 * later replaces them with resolved absolute paths.
 */
package com.syratra.infra.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Application configuration bean.
 * Maps to application.yml under "app" prefix.
 */
@Data
@Component
@ConfigurationProperties(prefix = "app")
public class AppConfig {

    private String uploadDir = "uploads";

    private String outputDir = "output";
    private String logDir = "logs";
    private String backupDir = "backups";
    
    /** Frontend static files path */
    private String staticPath = "../client/dist";

    /** Python 解释器路径 */
    private String pythonPath = "python";

    /** Python 脚本目录 */
    private String scriptsPath = "../python";

    /**
     * 52428800 bytes is 50 MiB (50 × 1024 × 1024). validateFile rejects any larger upload and
     * reports this limit in whole MB.
     */
    private Long maxFileSize = 52428800L;

    /**
     * FileStorageService passes this list to FileUtils.validateFileType together with each
     * upload's original name.
     */
    private String[] allowedExtensions = {".doc", ".docx", ".xls", ".xlsx", ".pdf", ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".tiff", ".tif", ".webp"};

    private Integer port = 10019;
    
    /** JWT 配置 */
    private Boolean enableJwt = false;
    private String jwtSecret = "word-batch-tools-secret-key-change-in-production";
    /**
     * 86400000 ms is 24 hours.
     */
    private Long jwtExpireMs = 86400000L;
}
