/*
 * Turns one comma-separated content-list line into an immutable record of directory path, file
 * name and file type. Instances are built only through parse, which checks that size, attribute,
 * date and time are numbers but keeps only the attribute's directory bit.
 */
package jp.co.sellerex.camerakit;

/**
 * One line of the camera's content list: "directory,name,size,attribute,date,time".
 */
public class OLYCameraFileInfo {
    /**
     * The attribute bit of a directory.
     */
    private static final int ATTRIBUTE_DIRECTORY = 0x10;

    public enum Filetype {
        Directory,
        File
    }

    private final String directoryPath;
    private final String filename;
    private final Filetype filetype;

    private OLYCameraFileInfo(String directoryPath, String filename, Filetype filetype) {
        this.directoryPath = directoryPath;
        this.filename = filename;
        this.filetype = filetype;
    }

    /**
     * Returns null when the line does not hold the six fields or its numbers are broken.
     */
    public static OLYCameraFileInfo parse(String line) {
        // The -1 limit keeps trailing empty fields, so a line ending in a comma still yields six
        // fields and is then rejected because its empty time field does not parse.
        String[] fields = line.split(",", -1);
        // The name must be non-empty; an empty directory field is accepted.
        if (fields.length != 6 || fields[1].isEmpty()) {
            return null;
        }
        try {
            // These parses only validate the fields; their values are discarded.
            Long.parseLong(fields[2].trim());
            int attribute = Integer.parseInt(fields[3].trim());
            Integer.parseInt(fields[4].trim());
            Integer.parseInt(fields[5].trim());
            // For example, attribute 16 or 48 gives Directory, and 32 gives File.
            Filetype type = (attribute & ATTRIBUTE_DIRECTORY) != 0 ? Filetype.Directory : Filetype.File;
            return new OLYCameraFileInfo(fields[0], fields[1], type);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Filetype getFiletype() {
        return this.filetype;
    }

    public String getDirectoryPath() {
        return this.directoryPath;
    }

    public String getFilename() {
        return this.filename;
    }
}
