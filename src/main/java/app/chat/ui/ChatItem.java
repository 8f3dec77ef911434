/*
 * Lets list rows read a chat's name without knowing its concrete type.
 */
package app.chat.ui;

/**
 * A chat shown in a list, for the parts of a row that only need its name (avatar initials).
 */
public interface ChatItem {
    String getName();
}
