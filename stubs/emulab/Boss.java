package emulab;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.util.ThreadPool;
import org.apache.xmlrpc.webserver.WebServer;

/*
  Stand-in for the testbed's boss XML-RPC server, for trying and testing
  the library: it keeps experiments in memory and commands no machines.
  The caller is the CN of the client certificate.
 */
public class Boss implements XmlRpcHandlerMapping, XmlRpcHandler {
    private static final ThreadLocal<String> caller = new ThreadLocal<String>();
    private static final Pattern NODE = Pattern.compile("set\\s+(\\S+)\\s+\\[\\$ns\\s+node\\]");
    private static final Pattern NODESET = Pattern.compile("tb-set-(node-os|hardware)\\s+\\$(\\S+)\\s+(\\S+)");
    private static final Pattern LAN = Pattern.compile("set\\s+(\\S+)\\s+\\[\\$ns\\s+(?:duplex-link\\s+(\\$\\S+\\s+\\$\\S+)|make-lan\\s+\"([^\"]*)\")\\s+([^\\s\\]]+)\\s+([^\\s\\]]+)");

    private Properties settings;
    private List<String> projects;
    private Map<String, Map<String, Object>> experiments
        = new LinkedHashMap<String, Map<String, Object>>();
    private Map<String, String> nsfiles = new HashMap<String, String>();

    Boss(Properties settings)
    {
        this.settings = settings;
        projects = Arrays.asList(settings.getProperty("projects", "").trim().split("\\s+"));
    }

    public XmlRpcHandler getHandler(String name)
    {
        return this;
    }

    private static Map<String, Object> reply(int code, String output, Object value)
    {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("code", code);
        ret.put("output", output);
        if (value != null)
            ret.put("value", value);
        return ret;
    }

    public synchronized Object execute(XmlRpcRequest request)
    {
        String method = request.getMethodName();
        Map<?, ?> args = (Map<?, ?>)request.getParameter(1);
        String proj = (String)args.get("proj");
        String key = proj + "/" + args.get("exp");
        Map<String, Object> exp = experiments.get(key);
        Map<String, Object> value = new HashMap<String, Object>();
        if (method.equals("experiment.startexp")) {
            if (!projects.contains(proj))
                return reply(3, "Not a member of project " + proj, null);
            if (exp != null)
                return reply(2, "Experiment " + key + " exists", null);
            exp = new HashMap<String, Object>();
            exp.put("pid", proj);
            exp.put("name", args.get("exp"));
            exp.put("description", "");
            exp.put("expt_head", caller.get());
            exp.put("state", "active");
            experiments.put(key, exp);
            nsfiles.put(key, (String)args.get("nsfilestr"));
            return reply(0, "", null);
        } else if (method.equals("experiment.getlist")) {
            for (Map<String, Object> e : experiments.values()) {
                if (args.get("all") != null || caller.get().equals(e.get("expt_head"))) {
                    if (!value.containsKey(e.get("pid")))
                        value.put((String)e.get("pid"), Collections.singletonMap(e.get("pid"), new ArrayList<Object>()));
                    ((List<Object>)((Map<?, ?>)value.get(e.get("pid"))).get(e.get("pid"))).add(e);
                }
            }
        } else if (method.equals("user.membership")) {
            for (String p : projects)
                value.put(p, p);
        } else if (method.equals("osid.getlist")) {
            for (String name : settings.stringPropertyNames()) {
                if (name.startsWith("os.")) {
                    Map<String, Object> os = new HashMap<String, Object>();
                    os.put("osname", name.substring(3));
                    os.put("description", settings.getProperty(name));
                    value.put(name.substring(3), os);
                }
            }
        } else if (!method.startsWith("experiment.")) {
            return reply(1, "Unknown method " + method, null);
        } else if (exp == null) {
            return reply(2, "No such experiment " + key, null);
        } else if (method.equals("experiment.swapexp")) {
            String state = "in".equals(args.get("direction")) ? "active"
                : "out".equals(args.get("direction")) ? "swapped" : null;
            if (state == null)
                return reply(1, "Bad direction " + args.get("direction"), null);
            exp.put("state", state);
            return reply(0, "", null);
        } else if (method.equals("experiment.endexp")) {
            experiments.remove(key);
            nsfiles.remove(key);
            return reply(0, "", null);
        } else if (method.equals("experiment.state")) {
            return reply(0, "", exp.get("state"));
        } else if (method.equals("experiment.nsfile")) {
            return reply(0, "", nsfiles.get(key));
        } else {
            Map<String, Map<String, Object>> nodes = new LinkedHashMap<String, Map<String, Object>>();
            List<Object> lans = new ArrayList<Object>();
            parse(nsfiles.get(key), nodes, lans);
            if (method.equals("experiment.virtual_topology")) {
                Map<String, Object> topo = new HashMap<String, Object>();
                topo.put("nodes", nodes.values().toArray());
                topo.put("lans", lans.toArray());
                value.put("experiment", topo);
                return reply(0, "", new Object[] { value });
            }
            if (!method.equals("experiment.getviz"))
                return reply(1, "Unknown method " + method, null);
            for (String node : nodes.keySet()) {
                Map<String, Object> coord = new HashMap<String, Object>();
                coord.put("x", 100 * (value.size() % 4));
                coord.put("y", 100 * (value.size() / 4));
                value.put(node, coord);
            }
        }
        return reply(0, "", value);
    }

    /* The nodes and the lan members that an NS file sets up. */
    private static void parse(String ns, Map<String, Map<String, Object>> nodes, List<Object> lans)
    {
        Matcher m = NODE.matcher(ns);
        while (m.find()) {
            Map<String, Object> node = new HashMap<String, Object>();
            node.put("vname", m.group(1));
            nodes.put(m.group(1), node);
        }
        m = NODESET.matcher(ns);
        while (m.find())
            if (nodes.containsKey(m.group(2)))
                nodes.get(m.group(2)).put(m.group(1).equals("node-os") ? "osname" : "type", m.group(3));
        m = LAN.matcher(ns);
        while (m.find()) {
            String members = m.group(2) != null ? m.group(2) : m.group(3);
            for (String member : members.trim().split("\\s+")) {
                Map<String, Object> lan = new HashMap<String, Object>();
                lan.put("vname", m.group(1));
                lan.put("vnode", member.replace("$", ""));
                lan.put("bandwidth", (int)amount(m.group(4)));
                lan.put("delay", amount(m.group(5)));
                lans.add(lan);
            }
        }
    }

    /* kbit/s for a bandwidth (100Mb, 10Kb), ms for a delay (10ms, 1s) */
    private static double amount(String text)
    {
        double n = Double.parseDouble(text.replaceAll("[^0-9.]", ""));
        return text.endsWith("Gb") ? n * 1000000
            : text.endsWith("Mb") || text.matches(".*[0-9]s") ? n * 1000 : n;
    }

    public static WebServer start(int port, final Properties settings)
        throws IOException
    {
        WebServer server = new WebServer(port) {
            protected ServerSocket createServerSocket(int port, int backlog, InetAddress addr)
                throws IOException
            {
                try {
                    char pass[] = settings.getProperty("keystore.password").toCharArray();
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    ks.load(new FileInputStream(settings.getProperty("keystore")), pass);
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    kmf.init(ks, pass);
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate chain[], String auth) {}
                        public void checkServerTrusted(X509Certificate chain[], String auth) {}
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    } }, null);
                    SSLServerSocket ss = (SSLServerSocket)ctx.getServerSocketFactory()
                        .createServerSocket(port, backlog, addr);
                    ss.setNeedClientAuth(true);
                    return ss;
                } catch (java.security.GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
            protected ThreadPool.Task newTask(WebServer ws, XmlRpcStreamServer xs, final Socket socket)
                throws IOException
            {
                final ThreadPool.Task task = super.newTask(ws, xs, socket);
                return new ThreadPool.Task() {
                    public void run() throws Throwable {
                        try {
                            String dn = ((SSLSocket)socket).getSession().getPeerPrincipal().getName();
                            caller.set(dn.replaceFirst("^CN=([^,]*).*$", "$1"));
                        } catch (IOException e) {
                            socket.close();
                            return;
                        }
                        task.run();
                    }
                };
            }
        };
        server.getXmlRpcServer().setHandlerMapping(new Boss(settings));
        server.start();
        return server;
    }

    public static void main(String args[]) throws IOException
    {
        Properties settings = new Properties();
        settings.load(new FileInputStream(args[1]));
        WebServer server = start(Integer.parseInt(args[0]), settings);
        System.out.println("Stand-in boss on https port " + server.getPort());
    }
}
