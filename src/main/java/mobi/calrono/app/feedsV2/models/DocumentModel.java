/*
 * Holds one document attachment's id, file name, path, extension, size and status, read and
 * written only through plain getters and setters with no checks. filesize is a String, so any
 * arithmetic on it needs parsing first, and status is free text that nothing here limits. No
 * equals or hashCode is defined, so two instances match only by identity.
 */
package mobi.calrono.app.feedsV2.models;


/**
 * A document attached to a post. status is "local" once the file is on the device.
 */
public class DocumentModel {

    private String _id;

    private String filename;

    private String filepath;

    private String extension;

    private String filesize;

    private String status;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
