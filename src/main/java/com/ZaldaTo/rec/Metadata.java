package com.ZaldaTo.rec;

import java.io.Serializable;

/**
 * One key and value that the game attaches to the recording in progress. Kept in MetadataMap
 * under the file's MD5 and sent as JSON with the upload.
 */
public class Metadata implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private Object value;

    public Metadata(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
