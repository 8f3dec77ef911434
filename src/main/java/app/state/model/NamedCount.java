/*
 * Mutable pair of a name and an int count, both public fields.
 */
package app.state.model;

public class NamedCount {
    public String name;
    public int count;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
