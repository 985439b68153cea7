/*
 * Drives one experiment through its whole life against the server named by the arguments, printing
 * what each call returns. It connects with the PEM key and certificate, then creates the
 * experiment from the NS file's text. It reads back status, NS text, topology, node coordinates,
 * experiment lists, projects and OS images, then swaps out, swaps in and terminates. Any failing
 * call throws out of main and ends the run, so an experiment created before the failure is left on
 * the server.
 */
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import net.solnetix.seer.tbcontrol.Coordinates;
import net.solnetix.seer.tbcontrol.EmulabID;
import net.solnetix.seer.tbcontrol.EmulabTestbedRPC;
import net.solnetix.seer.tbcontrol.ExperimentID;
import net.solnetix.seer.tbcontrol.OSDescriptor;
import net.solnetix.seer.tbcontrol.ProjectDescriptor;
import net.solnetix.seer.tbcontrol.TestbedControl;
import net.solnetix.seer.tbcontrol.Topology;

/*
  Runs an experiment through its life on a boss server.
  Arguments: boss URL, PEM file, project, experiment name, NS file.
 */
public class Example {
    public static void main(String args[]) throws Exception
    {
        TestbedControl tb = new EmulabTestbedRPC(new URL(args[0]),
                                                 new FileInputStream(args[1]));
        ExperimentID id = new EmulabID(args[2], args[3]);
        // The NS file is read whole and decoded as UTF-8, so the server gets its text, not a path.
        tb.create(id, new String(Files.readAllBytes(Paths.get(args[4])), "UTF-8"));
        System.out.println("created: " + tb.getStatus(id));
        System.out.println("NS file:\n" + tb.getExperimentData(id));
        Topology topo = tb.getTopology(id);
        for (Topology.Node node : topo.nodes.values()) {
            System.out.println("node " + node.getName() + " " + node.attributes);
            for (Map.Entry<String, Topology.Interface> intf : node.interfaces.entrySet())
                System.out.println("  on " + intf.getKey() + " " + intf.getValue().attributes);
        }
        // Members print as node names, the keys of each network's interface map.
        for (Map.Entry<String, Topology.Network> net : topo.networks.entrySet())
            System.out.println("network " + net.getKey() + " " + net.getValue().interfaces.keySet());
        for (Map.Entry<String, Coordinates> c : tb.getCoords(id).entrySet())
            System.out.println("coords " + c.getKey() + " (" + c.getValue().x + ", " + c.getValue().y + ")");
        System.out.println("mine: " + tb.getMyExperiments());
        System.out.println("all: " + tb.getAllExperiments());
        for (ProjectDescriptor p : tb.getProjects())
            System.out.println("project " + p.getName());
        for (OSDescriptor os : tb.getOSList())
            System.out.println("os " + os.getName() + ": " + os.getDescription());
        tb.activate(id, false);
        System.out.println("swapped out: " + tb.getStatus(id));
        tb.activate(id, true);
        System.out.println("swapped in: " + tb.getStatus(id));
        tb.terminate(id);
        System.out.println("terminated: " + tb.getStatus(id));
    }
}
