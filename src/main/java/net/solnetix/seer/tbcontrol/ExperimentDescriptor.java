/*
 * Holds one experiment's id, description, creator and status, set once by the package-private
 * constructor and read through getters and toString.
 */
package net.solnetix.seer.tbcontrol;

public class ExperimentDescriptor {
    ExperimentID expid;
    String description;
    String status;
    String creator;
    /**
     * Arguments come in the order id, description, creator, status; getExpList passes expt_head as
     * creator and state as status.
     */
    ExperimentDescriptor(ExperimentID id, String desc, String creat, 
                         String stat)
    {
        expid = id;
        description = desc;
        status = stat;
        creator = creat;
    }
    public String toString()
    {
        return String.format("Exp(%s, %s, %s, %s)", expid, description, 
                             creator, status);
    }
    public ExperimentID getId()
    {
        return expid;
    }
    public String getDescription()
    {
        return description;
    }
    public String getStatus()
    {
        return status;
    }
    public String getCreator()
    {
        return creator;
    }
}
