// Stand-in for the Google Drive REST API (files list/create/get in the app-data folder) of one account:
// each file is kept in a folder on this device, getFilesDir()/DriveStub/<account>/<file id>/<file name>.
// Calls block, as Drive's execute() does: callers run them off the main thread.
package com.google.stub;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

public final class DriveStub {

    public static final class FileInfo {
        public final String id, name;
        public final long modifiedTime;

        FileInfo(String id, String name, long modifiedTime) {
            this.id = id;
            this.name = name;
            this.modifiedTime = modifiedTime;
        }
    }

    private final File folder;

    public DriveStub(Context context, String account) {
        folder = new File(context.getFilesDir(), "DriveStub/" + account);
    }

    public ArrayList<FileInfo> list() {
        ArrayList<FileInfo> files = new ArrayList<>();
        File[] dirs = folder.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File file = dir.listFiles()[0];
                files.add(new FileInfo(dir.getName(), file.getName(), file.lastModified()));
            }
        }
        return files;
    }

    /** Creates a file and returns its id. */
    public String create(String name, byte[] content) throws IOException {
        String id = Long.toString(System.currentTimeMillis());
        // Written beside the folder, then moved in whole, so that no list or get sees it half made.
        File dir = new File(folder.getParentFile(), "." + id);
        dir.mkdirs();
        folder.mkdirs();
        Files.write(new File(dir, name).toPath(), content);
        if (!dir.renameTo(new File(folder, id))) {
            throw new IOException("Could not store file: " + name);
        }
        return id;
    }

    public byte[] get(String id) throws IOException {
        File[] files = new File(folder, id).listFiles();
        if (files == null) {
            throw new IOException("File not found: " + id);
        }
        return Files.readAllBytes(files[0].toPath());
    }
}
