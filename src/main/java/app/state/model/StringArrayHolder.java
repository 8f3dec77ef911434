/*
 * Stores the caller's String array reference as given; final fixes the reference, not the
 * elements.
 */
package app.state.model;

public class StringArrayHolder {
    public final String[] values;
    
    public StringArrayHolder(String[] values) {
        this.values = values;
    }
}
