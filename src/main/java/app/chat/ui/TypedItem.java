/*
 * Lets an item report an integer type code through getType.
 */
package app.chat.ui;

public interface TypedItem {
    int getType();
}
