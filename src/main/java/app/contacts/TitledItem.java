package app.contacts;

/**
 * An item that provides a title and a type.
 */
public interface TitledItem {
    String getTitle();
    /**
     * The meaning of the int is left to each implementer.
     */
    int getType();
}
