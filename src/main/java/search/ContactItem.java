/*
 * Lets the mention list read each row's uri, title and subtitle without knowing the row's class.
 */
package search;

/**
 * A row of the mention list: a person found in the conversation, or the entry that mentions
 * everyone. The uri is empty for the latter.
 */
public interface ContactItem {
    String getUri();

    String getTitle();

    String getSubtitle();
}
