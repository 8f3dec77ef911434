/*
 * Wraps one string, set at construction and returned unchanged.
 */
package conversation;

public class TextHolder {

    private String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
