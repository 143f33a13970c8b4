/*
 * Holds one file stream, the form field it fills and the file name sent with it.
 */
package com.velverio.map.ajax.base;

import java.io.FileInputStream;

/**
 * A file part of a multipart request. Without a file name the part is named after its field.
 */
public class AjaxFormFile {
    final FileInputStream _stream;
    final String _fieldName;
    final String _fileName;

    public AjaxFormFile(FileInputStream stream, String fieldName, String fileName) {
        _stream = stream;
        _fieldName = fieldName;
        // A field named avatar with no file name is sent as avatar.jpg.
        _fileName = fileName != null ? fileName : fieldName + ".jpg";
    }
}
