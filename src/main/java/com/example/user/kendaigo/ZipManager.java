/*
 * Unpacks an archive entry by entry through one ZipInputStream, checking that each entry resolves
 * inside the target folder, then creating folders and streaming file bytes to disk. Any failure
 * goes through a single cleanup path before the exception is passed on, including a failure to
 * open the archive.
 */
package com.example.user.kendaigo;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of the zip at zipPath into unzipAtLocation, keeping the entry's relative
 * paths. On failure the zip and its .objx/.daex are deleted and the error is thrown.
 */
public class ZipManager {
    private static int BUFFER_SIZE = 6 * 1024;

    public static void unzip(String zipPath, String unzipAtLocation) throws IOException {
        try {
            File unzipDir = new File(unzipAtLocation);
            if (!unzipDir.isDirectory()) {
                unzipDir.mkdirs();
            }

            ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zipPath));

            // try-finally で最後に閉じる
            try {
                // The separator is appended so that a sibling such as out2 does not match the
                // prefix out, and canonical paths resolve .. segments, so an entry named ../x
                // fails the check below.
                String targetDir = unzipDir.getCanonicalPath() + File.separator;

                ZipEntry ze = null;
                // zip に含まれている一つ一つのファイルに対する処理
                while ((ze = zipStream.getNextEntry()) != null) {
                    // Joined from the raw location string; only the canonical form is compared, so
                    // a relative unzipAtLocation still passes.
                    String path = unzipAtLocation + File.separator + ze.getName();
                    File unzipFile = new File(path); // 解凍先のフルパス

                    // 解凍先ディレクトリの外を指すエントリは受け付けない
                    if (!unzipFile.getCanonicalPath().startsWith(targetDir)) {
                        throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
                    }

                    if (ze.isDirectory()) {
                        // zip が含むフォルダ
                        if (!unzipFile.isDirectory()) {  // 解凍先の同名ディレクトリがない場合
                            unzipFile.mkdirs();
                        }
                    }
                    else {
                        // zip が含むファイル; its folder may have no entry of its own
                        unzipFile.getParentFile().mkdirs();
                        FileOutputStream fileOutputStream = new FileOutputStream(unzipFile, false);
                        try {
                            int readByte = 0;
                            // read() returns bytes of the current entry only and -1 at its end, so
                            // each file gets exactly its own data.
                            while((readByte = zipStream.read()) != -1) {
                                fileOutputStream.write(readByte);
                            }
                            zipStream.closeEntry();
                        }
                        finally {
                            fileOutputStream.close();
                        }
                    }
                }
            }
            finally {
                // Runs before the outer catch, so the archive handle is released before the zip is
                // deleted.
                zipStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Constraints", "Unzip exception", e);
            new File(zipPath).delete();
            File f = new File(zipPath.replace(".objz",".objx").replace(".daez",".daex"));
            if(f.exists()){
                f.delete();
            }
            // Rethrowing the caught Exception still fits the IOException signature, because only
            // IOException and unchecked exceptions can reach here.
            throw e;
        }
    }
}
