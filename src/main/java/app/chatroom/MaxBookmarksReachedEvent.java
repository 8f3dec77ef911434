/*
 * Event naming the room whose bookmark hit the bookmark limit.
 */
package app.chatroom;

public final class MaxBookmarksReachedEvent {
    public String uri;

    public MaxBookmarksReachedEvent(String uri) {
        this.uri = uri;
    }
}
