package net.solnetix.seer.tbcontrol;

/*
 * Abstraction of a unique ID for an experiment
 */
public interface ExperimentID
{
    // Do we have the correct data?
    boolean valid();
    /**
     * getStatus prefixes the reported state with this, as name/state.
     */
    String getName();
}
