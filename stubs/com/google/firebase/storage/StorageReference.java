// Stand-in for firebase-storage's StorageReference: a file or folder under the local bucket folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public String getName() {
        return file.getName();
    }

    /** Lists the files of this folder, by name; an absent folder lists nothing. */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        File[] files = file.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) items.add(new StorageReference(f));
        }
        return Tasks.forResult(new ListResult(items));
    }

    /** Reads the whole file; fails when it is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        if (file.length() > maxDownloadSizeBytes)
            return Tasks.forException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded"));
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
