/*
 * Carries one int index, set at construction and readable only through getIndex.
 */
package app.state.model;

public class IndexHolder {
    private int index;

    public IndexHolder(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
