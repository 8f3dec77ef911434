/*
 * Mutable box for one boolean flag, shared and changed by reference.
 */
package app.state.model;

public class BooleanHolder {
    public boolean flag;
    
    public BooleanHolder(boolean flag) {
        this.flag = flag;
    }
    
}
