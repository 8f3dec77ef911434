/*
 * Shared accessors for spans that record a contact's URI and display name.
 */
package app.chat.ui;

public interface ContactSpanInfo {
    String getUri();
    String getDisplayName();

}
