/*
 * Names an experiment by project and experiment name: getName and toString give proj/exp, such as
 * testbed/exp0, and valid requires both parts to be non-null and non-empty.
 */
package net.solnetix.seer.tbcontrol;

/*
 * An Emulab experiment: its project and its name in that project.
 */
public class EmulabID implements ExperimentID {
    String proj;
    String exp;
    public EmulabID(String proj, String exp)
    {
        this.proj = proj;
        this.exp = exp;
    }
    public String getProj()
    {
        return proj;
    }
    public String getExp()
    {
        return exp;
    }
    public String getName()
    {
        return proj + "/" + exp;
    }
    public boolean valid()
    {
        return proj != null && proj.length() > 0
            && exp != null && exp.length() > 0;
    }
    public String toString()
    {
        return getName();
    }
}
