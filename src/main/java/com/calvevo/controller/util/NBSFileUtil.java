package com.calvevo.controller.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * @description 文件操作工具类，相对路径以当前工作目录为准
 */
public class NBSFileUtil {

    /**
     * 复制文件，dst 为已存在的目录时复制到该目录下（保留文件名），否则复制为 dst
     */
    public static void copyFile(String src, String dst) {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        if (dstFile.isDirectory()) {
            dstFile = new File(dstFile, srcFile.getName());
        }
        copy(srcFile, dstFile);
    }

    /**
     * 复制文件并命名为 dst（已存在则覆盖）
     */
    public static void copyFileAndRename(String src, String dst) {
        copy(new File(src), new File(dst));
    }

    private static void copy(File srcFile, File dstFile) {
        try {
            if (!srcFile.isFile()) {
                NBSLoggerFormat.error(String.format("source file does not exist: %s", srcFile.getPath()));
                return;
            }
            createParentDirectory(dstFile);
            Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            String message = String.format("copy file fail, src: %s, dst: %s, exception: %s", srcFile.getPath(), dstFile.getPath(), e.getMessage());
            NBSLoggerFormat.error(message);
        }
    }

    /**
     * 目录不存在时创建（包括父目录）
     */
    public static void createDirectoryIfNotExists(String path) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            NBSLoggerFormat.error(String.format("fail to create directory: %s", path));
        }
    }

    /**
     * 创建空目录：目录已存在时清空其中的内容
     */
    public static void createEmptyDirectory(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
                return;
            }
            deleteRecursively(dir);
        }
        if (!dir.mkdirs()) {
            NBSLoggerFormat.error(String.format("fail to create directory: %s", path));
        }
    }

    /**
     * 文件不存在时创建空文件（包括父目录）
     */
    public static void createFileIfNotExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            return;
        }
        try {
            createParentDirectory(file);
            file.createNewFile();
        } catch (IOException e) {
            NBSLoggerFormat.error(String.format("fail to create file: %s, exception: %s", path, e.getMessage()));
        }
    }

    /**
     * 删除文件，目录则连同其内容一起删除
     */
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

    /**
     * 删除目录下修改时间早于 days 天之前的文件和子目录
     */
    public static void deleteOldFile(String directory, int days) {
        File dir = new File(directory);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        long deadline = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        for (File child : children) {
            if (child.lastModified() < deadline) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * 给文件赋予所有用户的读写执行权限
     */
    public static void grantAllPermissions(String path) {
        File file = new File(path);
        if (!file.exists()) {
            NBSLoggerFormat.error(String.format("file does not exist: %s", path));
            return;
        }
        boolean result = file.setReadable(true, false);
        result &= file.setWritable(true, false);
        result &= file.setExecutable(true, false);
        if (!result) {
            NBSLoggerFormat.error(String.format("fail to grant permissions: %s", path));
        }
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * 把文本写入文件（覆盖原有内容），文件不存在时创建
     */
    public static void writeToFile(String path, String text) {
        try {
            File file = new File(path);
            createParentDirectory(file);
            Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            NBSLoggerFormat.error(String.format("fail to write file: %s, exception: %s", path, e.getMessage()));
        }
    }

    private static void createParentDirectory(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private static void deleteRecursively(File file) {
        // 符号链接只删除链接本身
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            NBSLoggerFormat.error(String.format("fail to delete: %s", file.getPath()));
        }
    }
}
