package app.logging;

import java.io.File;

/**
 * A wrapper for file paths; toString() shows only the hash code of the path.
 */
public class FileLogLabel implements LogLabel {
    private String path;
    private String label;

    public FileLogLabel(String path) {
        if (path == null) {
            this.path = "<null file>";
            this.label = "<null file>";
        } else {
            this.path = path;
            // The same path always gives the same label, so log entries can be matched without
            // showing the path.
            this.label = this.path.hashCode() + "";
        }
    }

    public FileLogLabel(File file) {
        // The file must not be null; a null path is only handled by the String constructor.
        this(file.getAbsolutePath());
    }

    @Override
    public String value() {
        return this.path;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
