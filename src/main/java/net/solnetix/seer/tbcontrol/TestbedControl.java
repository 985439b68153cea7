/*
 * Methods that take an ExperimentID act on that one experiment, and the list methods ask about the
 * testbed as a whole; all eleven of these declare TestbedException. The three can methods take no
 * id and throw no checked exception. Experiment data passes as Object, which Example fills with NS
 * text.
 */
package net.solnetix.seer.tbcontrol;

import java.util.List;
import java.util.Map;

/*
 * The calls that control experiments on a testbed.
 */
public interface TestbedControl
{
    void create(ExperimentID id, Object data) throws TestbedException;
    void terminate(ExperimentID id) throws TestbedException;
    void activate(ExperimentID id, boolean newState) throws TestbedException;
    String getStatus(ExperimentID id) throws TestbedException;
    Object getExperimentData(ExperimentID id) throws TestbedException;
    Topology getTopology(ExperimentID id) throws TestbedException;
    Map<String, Coordinates> getCoords(ExperimentID id)
        throws TestbedException;
    List<ProjectDescriptor> getProjects() throws TestbedException;
    List<ExperimentDescriptor> getMyExperiments() throws TestbedException;
    List<ExperimentDescriptor> getAllExperiments() throws TestbedException;
    List<OSDescriptor> getOSList() throws TestbedException;
    boolean canActivate();
    boolean canCreate();
    boolean canTerminate();
}
