/*
 * Implements testbed control over XML-RPC. The constructor sets up an Apache XML-RPC client with a
 * TransportPlusFactory and, optionally, a client certificate. Each operation builds an argument
 * map, usually proj and exp taken from an EmulabID, and sends it through the synchronized
 * emulabexec. emulabexec unwraps the reply map and turns a nonzero code into an exception, which
 * callers wrap in TestbedException. Topology and coordinate replies are turned into Topology and
 * Coordinates objects, with attribute keys renamed through emulab2ours.
 */
package net.solnetix.seer.tbcontrol;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/*
    Testbed control for Emulab over xml-rpc.
 */
public class EmulabTestbedRPC 
    implements TestbedControl,TopoAttributes 
{
    private static final Logger log = Logger.getLogger(EmulabTestbedRPC.class.getCanonicalName());
    /**
     * Sent as the first parameter of every call, ahead of the argument map.
     */
    private static final Double XMLRPC_VERSION = 0.1;
    /**
     * The one method whose nonzero reply code emulabexec does not treat as a failure.
     */
    private static final String STATE_CALL = "experiment.state";
    /**
     * Array index equals the reply code, so a code can be turned into its name by direct lookup.
     */
    private static final String EmulabResponse[] = {
        "RESPONSE_SUCCESS" /* 0 */, "RESPONSE_BADARGS" /* 1 */, 
        "RESPONSE_ERROR" /* 2 */, "RESPONSE_FORBIDDEN" /* 3 */, 
        "RESPONSE_BADVERSION" /* 4 */, 
        "RESPONSE_SERVERERROR" /* 5 */, "RESPONSE_TOOBIG" /* 6 */, 
        "RESPONSE_REFUSED" /* 7 */, "RESPONSE_TIMEDOUT" /* 8 */
    };
    protected XmlRpcClient client;
    /*
     * Basic Emulab (boss) xml-rpc plumbing
     */
    public EmulabTestbedRPC(URL emulabURL, InputStream certificate) 
        throws GeneralSecurityException, IOException {
        log.finer("Creating emulab Client");
        client = new XmlRpcClient();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(emulabURL);
        TransportPlusFactory factory = new TransportPlusFactory(client);
        factory.setHostnameVerifier(new HostnameVerifier() {
                // asked only when the host is not the one the certificate names
                public boolean verify(String hostname, SSLSession session) {
                    return false;
                }
            });

        // With a certificate, the key and certificate are loaded into a ContextWrapper. Its flags
        // are set before getSocketFactory, which reads them when building the TLS context. Without
        // a certificate, the factory keeps its own socket setup.
        if(certificate != null) {
            ContextWrapper wrap = new ContextWrapper();
            wrap.loadCert(certificate);
            wrap.verifyServer(false);
            wrap.hackTimeout(true);
            factory.setSSLSocketFactory(wrap.getSocketFactory());
        }
        client.setTransportFactory(factory);
        client.setConfig(config);
    }
    /**
     * Rejects null and non-EmulabID ids with a TestbedException, so the later cast cannot fail
     * with a ClassCastException.
     */
    protected EmulabID convertID(ExperimentID id) throws TestbedException {
        if(id == null)
            throw new TestbedException("Invalid experiment ID, can't be null");
        if(! (id instanceof EmulabID)) {
            throw new TestbedException("Invalid experiment ID, should be an "
                                       + "EmulabID but it is a " + 
                                       id.getClass().getName());
        }
        return (EmulabID)id;
    }
    /**
     * Returns a mutable HashMap so callers can add their own keys, such as nsfilestr or direction,
     * before sending.
     */
    protected Map<String, Object> createExperimentArgs(ExperimentID id)
        throws TestbedException 
    {
        EmulabID eid = convertID(id);
        HashMap<String,Object> args = new HashMap<String,Object>();
        args.put("exp", eid.getExp());
        args.put("proj", eid.getProj());
        return args;
    }
    /**
     * synchronized makes every call on the shared client run one at a time. The server receives
     * two parameters: the version and the argument map. A null map is sent as an empty one.
     */
    protected synchronized Object emulabexec(String method, Map<String, Object> args) 
        throws org.apache.xmlrpc.XmlRpcException
    {
        log.finer("calling " + method);
        if(args == null) 
            args = new HashMap<String, Object>();
        Object result = client.execute(method, new Object[] { XMLRPC_VERSION,
                                                              args });
        if(result == null || !(result instanceof Map)) {
            log.warning(method + " didn't return a Map, got " + result);
            throw new org.apache.xmlrpc.XmlRpcException("Invalid data returned");
        }
        Map<?,?> resultMap = (Map)result;
        // A reply is a map with code, output and value. Only value is returned to callers; output
        // is used for the error message.
        Integer code = (Integer)resultMap.get("code");
        String output = (String)resultMap.get("output");
        // For example, code 7 is logged as "RESPONSE_REFUSED", while code 12 is past the table and
        // is logged as "12". The exception message is the server's output text.
        if(code.intValue() != 0 && !method.equals(STATE_CALL)) {
            String errorstring;
            if(code < EmulabResponse.length) 
                errorstring = EmulabResponse[code];
            else 
                errorstring = code + "";
            log.severe(method + " call failed, code = " + errorstring 
                       + ", output: \n\n" + output);
            throw new org.apache.xmlrpc.XmlRpcException(output);
        }
        return resultMap.get("value");
    }

    /*
     * Toplogy management
     */
    private static Map<String,String> emulab2ours = new HashMap<String,String>();
    static {
        emulab2ours.put("bandwidth", "k_bandwidth");
        emulab2ours.put("delay", "k_latency");        
        emulab2ours.put("lossrate", "k_loss");
        emulab2ours.put("mask", "k_netmask");
        emulab2ours.put("rpms", "k_rpm");
        emulab2ours.put("tarfiles", "k_tarfile");
        emulab2ours.put("osname", "k_os");
        emulab2ours.put("startupcmd", "k_startcmd");
        emulab2ours.put("type", "k_hardware");
        emulab2ours.put("ip", "k_ip");
    }
    /**
     * Keys found in emulab2ours are renamed; any other key is stored unchanged. A bandwidth of
     * 100000 is stored as 100.0.
     */
    private void parseAttribute(String key, Object o, 
                                Map<String,Object> dest) 
    {
        if(emulab2ours.containsKey(key)) 
            key = emulab2ours.get(key);
        // bandwidth is in megabits.
        if(key.equals("k_bandwidth"))
            o = ((Number)o).doubleValue() / 1000;
        dest.put(key, o);
    }
    /**
     * Nodes are built first because the interface pass looks each one up by its vnode name in
     * topo.nodes.
     */
    protected Topology parseTopology(Object nodelist[], Object interfacelist[]) 
    {
        Topology topo = new Topology();
        // get the nodes
        for(Object nodeobj : nodelist) {
            Map<?,?> nodemap = (Map<?, ?>)nodeobj;
            // remove() takes vname out of the reply map, so the loop below copies only the
            // remaining entries as attributes.
            Topology.Node node = new Topology.Node((String)nodemap.remove("vname"));
            for(Map.Entry<?,?> entry : nodemap.entrySet()) 
                    parseAttribute((String)entry.getKey(), entry.getValue(), 
                                   node.attributes);
            topo.nodes.put(node.getName(), node);
        }
        // get the network representations.
        for(Object interfaceobj : interfacelist) {
            Map<?,?> interfacemap = (Map<?, ?>)interfaceobj;
            /* the nodename/interface name is how emulab uniquely identifies
               a single network interface, so the vname field which really
               just says which link we are part of is not sufficient.
               So, we will create interface objects from all this data and
               make Network objects to stuff them in. */
            String name = (String)interfacemap.remove("vname");
            String remote = (String)interfacemap.remove("vnode");
            // A Network is created the first time an interface names it; two interfaces with vname
            // "link0" share one Network.
            Topology.Network net = topo.networks.get(name);
            if(net == null) {
                net = new Topology.Network(name);
                topo.networks.put(name, net);
            }
            Topology.Node node = topo.nodes.get(remote);
            Topology.Interface intf = new Topology.Interface(node, net);
            // The node's interfaces are keyed by network name and the network's interfaces by node
            // name. Together the two keys identify the interface.
            node.interfaces.put(name, intf);
            net.interfaces.put(remote, intf);
            for(Map.Entry<?, ?> entry : interfacemap.entrySet())
                parseAttribute((String)entry.getKey(), entry.getValue(), 
                               intf.attributes);
        }
        return topo;
    }

    /*
     * Coordinates
     */
    protected Map<String, Coordinates> parseCoords(Map<String,?> viz)
    {
        // viz maps node names to maps holding numeric x and y. A node whose value is null gets no
        // entry in the result.
        Map<String, Coordinates> ret = new HashMap<String, Coordinates>();
        // now the coordinates
        for(Map.Entry<String,?> entry : viz.entrySet()) {
            String nodename = entry.getKey();
            Map<?,?> nodecoord = (Map<?, ?>)entry.getValue();
            if(nodecoord == null) 
                continue;
            double x = ((Number)nodecoord.get("x")).doubleValue();
            double y = ((Number)nodecoord.get("y")).doubleValue();
            ret.put(nodename, new Coordinates(x,y));
        }
        return ret;
    }

    /*
     * Experiment Management
     */
    public void create(ExperimentID id, Object data) 
        throws TestbedException
    {
        try {
            Map<String,Object> args = createExperimentArgs(id);
            // The experiment description text goes under nsfilestr, and batch is set to false.
            args.put("nsfilestr", data);
            args.put("batch", false);
            emulabexec("experiment.startexp", args);
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
    }
    public void terminate(ExperimentID id)
        throws TestbedException {
        try {
            Map<String,Object> args = createExperimentArgs(id);
            emulabexec("experiment.endexp", args);
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
    }
    public void activate(ExperimentID id, boolean newState)
        throws TestbedException {
        try {
            Map<String,Object> args = createExperimentArgs(id);
            // true asks for direction "in", false for "out".
            args.put("direction", newState ? "in" : "out");
            emulabexec("experiment.swapexp", args);
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
    }
    public String getStatus(ExperimentID id) 
        throws TestbedException {
        try {
            Map<String, Object>args = createExperimentArgs(id);
            Object o = emulabexec(STATE_CALL,args);
            // A string state value is joined to the id's name; name "e1" with value "active" gives
            // "e1/active". Any other value, including null, falls through to "No Experiment".
            String status = "";
            if(o != null && o instanceof String) 
                status = id.getName() + "/" + o;
            if(! status.equals(""))
                return status;
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
        return "No Experiment";
    }
    public Object getExperimentData(ExperimentID id) 
        throws TestbedException {
        try {
            Map<String,Object> args = createExperimentArgs(id);
            return (String)emulabexec("experiment.nsfile", args);
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
    }
    public Topology getTopology(ExperimentID id)
        throws TestbedException {
        try {
            Map<String,Object> args = createExperimentArgs(id);
            // The value is an array; its first element holds the experiment map, which carries the
            // "nodes" and "lans" arrays.
            Object topo[] = (Object[])emulabexec("experiment.virtual_topology", args);
            Map<?,?> experiment = (Map<?,?>)((Map<?,?>)topo[0]).get("experiment");
            Object nodelist[] = (Object[])experiment.get("nodes");
            Object lanlist[] =(Object[])experiment.get("lans");
            return parseTopology(nodelist, lanlist);
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
    }
    public Map<String, Coordinates> getCoords(ExperimentID id)
        throws TestbedException  {
        try {
            Map<String,Object> args = createExperimentArgs(id);
            Object vizReply = emulabexec("experiment.getviz", args);
            // A reply that is not a map gives an empty result rather than an error.
            if(vizReply instanceof Map)
                return parseCoords((Map<String,?>)vizReply);
            return new HashMap<String,Coordinates>();
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
    }
    public List<ProjectDescriptor> getProjects() throws TestbedException {
        try {
            // Sent with no arguments, so emulabexec sends an empty map. The project names are the
            // keys of the returned map; its values are not read.
            Object projects = emulabexec("user.membership", null);
            if(projects instanceof Map) {
                List<ProjectDescriptor> ret 
                    = new ArrayList<ProjectDescriptor>();
                for(String name : ((Map<String,?>)projects).keySet())
                    ret.add(new ProjectDescriptor(name));
                return ret;
            }
            throw new TestbedException("Invalid project data returned from "
                                       + "boss: " + projects);
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
    }
    public List<ExperimentDescriptor> getMyExperiments() 
        throws TestbedException 
    {
        return getExpList(false);
    }
    public List<ExperimentDescriptor> getAllExperiments() 
        throws TestbedException 
    {
        return getExpList(true);
    }
    protected List<ExperimentDescriptor> getExpList(boolean all) 
        throws TestbedException 
    {
        // Unlike the other calls, this catches any Exception, so a reply that fails one of the
        // casts below also comes back as a TestbedException.
        try {
            HashMap<String,Object> args = new HashMap<String,Object>();
            // all adds "all" = "true", and format "full" is always sent; getMyExperiments and
            // getAllExperiments differ only in this flag.
            if(all) 
                args.put("all", "true");
            args.put("format", "full");
            Object explist = emulabexec("experiment.getlist", args);
            if(explist instanceof Map) {
                List<ExperimentDescriptor> ret = 
                    new ArrayList<ExperimentDescriptor>();
                // Each top-level key K maps to a map whose value under the same key K is an array
                // of experiment maps. Each of those maps supplies pid and name for the id, plus
                // description, expt_head and state.
                for(Map.Entry<String, Map> entry 
                        : ((Map<String, Map>)explist).entrySet()) {
                    for(Object expObj : (Object[])entry.getValue().get(
                                                                entry.getKey()))  {
                        Map<String,String> em = (HashMap<String,String>)expObj;
                        ret.add(new ExperimentDescriptor(new EmulabID(em.get("pid"), em.get("name")), em.get("description"), em.get("expt_head"), em.get("state")));
                    }
                }
                return ret;
            }
            throw new TestbedException("Invalid experiment data returned "
                                       + "from boss: " + explist);
        } catch(Exception ee) {
            throw new TestbedException(ee);
        }
    }
    public List<OSDescriptor> getOSList() 
        throws TestbedException {
        try {
            // Only the values of the returned map are read; each supplies osname and description.
            // The keys are ignored.
            Object oslist = emulabexec("osid.getlist", null);
            if (oslist instanceof Map) {
                List<OSDescriptor> ret = new ArrayList<OSDescriptor>();
                for(Map<String,String> val 
                        : ((Map<?,Map<String,String>>)oslist).values()) 
                    ret.add(new OSDescriptor(val.get("osname"), val.get("description")));
                return ret;
            } 
            throw new TestbedException("Invalid os data returned from "
                                       + "boss: " + oslist);
        } catch(org.apache.xmlrpc.XmlRpcException xmle) {
            throw new TestbedException(xmle);
        }
    }
    /**
     * canActivate, canCreate and canTerminate all return true.
     */
    public boolean canActivate() 
    {
        return true;
    }
    public boolean canCreate()
    {
        return true;
    }
    public boolean canTerminate()
    {
        return true;
    }
}
