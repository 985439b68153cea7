/*
 * An OS image's name and description; the package-private constructor means only this package
 * builds them.
 */
package net.solnetix.seer.tbcontrol;

public class OSDescriptor {
    String name;
    String description;
    OSDescriptor(String name, String description)
    {
        this.name = name;
        this.description = description;
    }
    public String getName()
    {
        return name;
    }
    public String getDescription()
    {
        return description;
    }
}
