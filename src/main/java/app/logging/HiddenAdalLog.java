package app.logging;

/**
 * Wrapper for ADAL logs; toString() hides the message, value() returns it.
 */
public class HiddenAdalLog implements LogLabel {
    private String value;

    public HiddenAdalLog(String value) {
        // A null becomes a placeholder, so value() never returns null.
        if (value == null) {
            this.value = "<null ADAL log>";
        } else {
            this.value = value;
        }
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public String toString() {
        // Constant text, so string concatenation in logs never prints the message.
        return "<hidden ADAL log>";
    }
}
