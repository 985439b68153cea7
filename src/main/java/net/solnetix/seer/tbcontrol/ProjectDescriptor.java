/*
 * A project's name; only code in this package can build one.
 */
package net.solnetix.seer.tbcontrol;

public class ProjectDescriptor {
    String name;
    ProjectDescriptor(String name)
    {
        this.name = name;
    }
    public String getName()
    {
        return name;
    }
}
