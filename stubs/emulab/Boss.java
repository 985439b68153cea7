/*
 * Reads an NS file only through the three regular expressions below. It knows just node lines,
 * tb-set-node-os and tb-set-hardware, duplex-link and make-lan. The real server runs the whole
 * file as Tcl, so any other command, variable or loop is ignored here.
 */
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

    /* a struct of the given keys and values; null values are left out */
    private static Map<String, Object> struct(Object... pairs)
    {
        Map<String, Object> ret = new HashMap<String, Object>();
        for (int ii = 0; ii < pairs.length; ii += 2)
            if (pairs[ii + 1] != null)
                ret.put((String)pairs[ii], pairs[ii + 1]);
        return ret;
    }

    private static Map<String, Object> reply(int code, String output, Object value)
    {
        return struct("code", code, "output", output, "value", value);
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
            experiments.put(key, struct("pid", proj, "name", args.get("exp"), "description", "",
                                        "expt_head", caller.get(), "state", "active"));
            nsfiles.put(key, (String)args.get("nsfilestr"));
        } else if (method.equals("experiment.getlist")) {
            for (Map<String, Object> e : experiments.values()) {
                if (args.get("all") != null || caller.get().equals(e.get("expt_head"))) {
                    if (!value.containsKey(e.get("pid")))
                        value.put((String)e.get("pid"), struct(e.get("pid"), new ArrayList<Object>()));
                    ((List<Object>)((Map<?, ?>)value.get(e.get("pid"))).get(e.get("pid"))).add(e);
                }
            }
        } else if (method.equals("user.membership")) {
            for (String p : projects)
                value.put(p, p);
        } else if (method.equals("osid.getlist")) {
            for (String name : settings.stringPropertyNames())
                if (name.startsWith("os."))
                    value.put(name.substring(3), struct("osname", name.substring(3),
                                                        "description", settings.getProperty(name)));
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
        } else if (method.equals("experiment.endexp")) {
            experiments.remove(key);
            nsfiles.remove(key);
        } else if (method.equals("experiment.state")) {
            return reply(0, "", exp.get("state"));
        } else if (method.equals("experiment.nsfile")) {
            return reply(0, "", nsfiles.get(key));
        } else {
            Map<String, Map<String, Object>> nodes = new LinkedHashMap<String, Map<String, Object>>();
            List<Object> lans = new ArrayList<Object>();
            parse(nsfiles.get(key), nodes, lans);
            if (method.equals("experiment.virtual_topology"))
                return reply(0, "", new Object[] { struct("experiment", struct(
                    "nodes", nodes.values().toArray(), "lans", lans.toArray())) });
            if (!method.equals("experiment.getviz"))
                return reply(1, "Unknown method " + method, null);
            // Positions are a fixed grid, four to a row and 100 apart, whatever the links are: the
            // fifth node lands at (0, 100).
            for (String node : nodes.keySet())
                value.put(node, struct("x", 100 * (value.size() % 4), "y", 100 * (value.size() / 4)));
        }
        return reply(0, "", value);
    }

    /* The nodes and the lan members that an NS file sets up. */
    private static void parse(String ns, Map<String, Map<String, Object>> nodes, List<Object> lans)
    {
        Matcher m = NODE.matcher(ns);
        while (m.find())
            nodes.put(m.group(1), struct("vname", m.group(1)));
        m = NODESET.matcher(ns);
        while (m.find())
            if (nodes.containsKey(m.group(2)))
                nodes.get(m.group(2)).put(m.group(1).equals("node-os") ? "osname" : "type", m.group(3));
        m = LAN.matcher(ns);
        while (m.find()) {
            String members = m.group(2) != null ? m.group(2) : m.group(3);
            for (String member : members.trim().split("\\s+"))
                lans.add(struct("vname", m.group(1), "vnode", member.replace("$", ""),
                                "bandwidth", (int)amount(m.group(4)), "delay", amount(m.group(5))));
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
