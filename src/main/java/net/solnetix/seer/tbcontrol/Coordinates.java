package net.solnetix.seer.tbcontrol;

/*
 * A node's position in the testbed's layout of an experiment.
 */
public class Coordinates {
    public final double x;
    public final double y;
    /**
     * Both fields are final, so a position cannot change once read.
     */
    public Coordinates(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
