/*
 * Contract for something that can be shown, hidden and asked whether it is showing.
 */
package app.ui.showable;

public interface Showable {

    void show();

    void hide();

    boolean isShowing();

}
