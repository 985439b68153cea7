/*
 * Nodes and networks are held in public maps keyed by name, and an Interface ties one Node to one
 * Network with attributes of its own. The tests expect the node-side and network-side interface
 * maps to hold the same Interface object. Nothing here keeps those maps in step, so whoever builds
 * a Topology must add each Interface to both. Attribute values are plain Objects, such as the
 * String under k_os and the Double under k_bandwidth in the tests.
 */
package net.solnetix.seer.tbcontrol;

import java.util.HashMap;
import java.util.Map;

/*
 * An experiment's virtual topology: nodes, and networks that join
 * them through interfaces.
 */
public class Topology {
    public Map<String, Node> nodes = new HashMap<String, Node>();
    public Map<String, Network> networks = new HashMap<String, Network>();

    public static class Node {
        String name;
        public Map<String, Object> attributes = new HashMap<String, Object>();
        /* keyed by network name */
        public Map<String, Interface> interfaces
            = new HashMap<String, Interface>();
        public Node(String name)
        {
            this.name = name;
        }
        public String getName()
        {
            return name;
        }
    }

    public static class Network {
        String name;
        /* keyed by node name */
        public Map<String, Interface> interfaces
            = new HashMap<String, Interface>();
        public Network(String name)
        {
            this.name = name;
        }
    }

    public static class Interface {
        public Node node;
        public Network network;
        public Map<String, Object> attributes = new HashMap<String, Object>();
        public Interface(Node node, Network network)
        {
            this.node = node;
            this.network = network;
        }
    }
}
