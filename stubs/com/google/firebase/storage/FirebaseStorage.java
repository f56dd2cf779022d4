// Stand-in for com.google.firebase:firebase-storage (not served here): a local folder stands for
// the storage bucket; the system property firebase.storage.root names it.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.root", "storage")));
    }
}
