package app.startup;

/**
 * Reports whether a required state is satisfied.
 */
interface StateCheck {
    /**
     * Returns true when the required state holds, otherwise false.
     */
    public boolean isStateSatisfied();
}
