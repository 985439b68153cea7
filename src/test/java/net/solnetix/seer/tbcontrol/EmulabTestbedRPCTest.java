/*
 * Starts one Boss server on a free port for the whole class and runs each job of the library
 * against it over TLS, connecting as user1 or user2 with their PEM files. The server's experiments
 * last as long as the class run, so create draws a fresh name from a shared counter on every call.
 * thrown turns a call's exception into a value so tests can check its type and message.
 */
package net.solnetix.seer.tbcontrol;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.xmlrpc.webserver.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import emulab.Boss;

/*
  The library's jobs against the stand-in boss, and the rules they rest on.
 */
public class EmulabTestbedRPCTest {
    /**
     * Three nodes a, b and c. Node a runs OS1, link l joins a and b at 100Mb and 10ms, and lan n
     * joins b and c at 10Mb and 2ms, which the topology test checks.
     */
    static final String NS = "set a [$ns node]\nset b [$ns node]\nset c [$ns node]\n"
        + "tb-set-node-os $a OS1\n"
        + "set l [$ns duplex-link $a $b 100Mb 10ms DropTail]\n"
        + "set n [$ns make-lan \"$b $c\" 10Mb 2ms]\n";
    static Properties settings = new Properties();
    static WebServer boss;
    static int count;

    interface Call {
        void run() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        settings.load(new FileInputStream("stubs/boss.properties"));
        // Port 0 lets the system choose a free port; getPort reads it back for each URL and
        // socket.
        boss = Boss.start(0, settings);
    }

    @AfterClass
    public static void stop()
    {
        boss.shutdown();
    }

    static TestbedControl connect(String user) throws Exception
    {
        return new EmulabTestbedRPC(new URL("https://localhost:" + boss.getPort() + "/usr/testbed"),
                                    new FileInputStream("stubs/" + user + ".pem"));
    }

    static EmulabID create(TestbedControl tb) throws Exception
    {
        // The counter gives exp0, exp1 and so on; which number a test gets depends on the order
        // the tests run.
        EmulabID id = new EmulabID("testbed", "exp" + count++);
        tb.create(id, NS);
        return id;
    }

    /**
     * Returns what the call threw, or null if it returned; only Exception is caught, so an Error
     * still fails the test.
     */
    static Exception thrown(Call call)
    {
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    @Test
    public void createStoresTheExperiment() throws Exception
    {
        TestbedControl tb = connect("user1");
        EmulabID id = create(tb);
        // getStatus is expected to join the name and state, e.g. testbed/exp0/active.
        assertEquals(id.getName() + "/active", tb.getStatus(id));
        assertEquals(NS, tb.getExperimentData(id));
        final TestbedControl byAddress = new EmulabTestbedRPC(new URL("https://127.0.0.1:" + boss.getPort() + "/usr/testbed"),
                                                              new FileInputStream("stubs/user1.pem"));
        // The same key through the numeric address is expected to fail, while localhost works.
        assertNotNull(thrown(() -> byAddress.getStatus(id)));
    }

    @Test
    public void activateSwapsOutAndIn() throws Exception
    {
        TestbedControl tb = connect("user1");
        EmulabID id = create(tb);
        tb.activate(id, false);
        assertEquals(id.getName() + "/swapped", tb.getStatus(id));
        tb.activate(id, true);
        assertEquals(id.getName() + "/active", tb.getStatus(id));
    }

    @Test
    public void terminateRemovesTheExperiment() throws Exception
    {
        TestbedControl tb = connect("user1");
        EmulabID id = create(tb);
        tb.terminate(id);
        // After terminate, status reads No Experiment rather than throwing.
        assertEquals("No Experiment", tb.getStatus(id));
    }

    @Test
    public void topologyComesFromTheNsFile() throws Exception
    {
        TestbedControl tb = connect("user1");
        Topology topo = tb.getTopology(create(tb));
        assertEquals("OS1", topo.nodes.get("a").attributes.get("k_os"));
        Topology.Interface link = topo.nodes.get("a").interfaces.get("l");
        // assertSame requires the node-side and network-side maps to share one Interface object.
        assertSame(link, topo.networks.get("l").interfaces.get("a"));
        // 100Mb and 10ms from the NS file are expected as the Doubles 100.0 and 10.0.
        assertEquals(100.0, link.attributes.get("k_bandwidth"));
        assertEquals(10.0, link.attributes.get("k_latency"));
        Topology.Interface lan = topo.networks.get("n").interfaces.get("c");
        assertSame(lan, topo.nodes.get("c").interfaces.get("n"));
        assertEquals(2, topo.networks.get("n").interfaces.size());
    }

    @Test
    public void coordsForEachNode() throws Exception
    {
        TestbedControl tb = connect("user1");
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")),
                     tb.getCoords(create(tb)).keySet());
    }

    @Test
    public void projectsAndOSImagesOfTheSettings() throws Exception
    {
        TestbedControl tb = connect("user1");
        Set<String> projects = new HashSet<String>();
        for (ProjectDescriptor p : tb.getProjects())
            projects.add(p.getName());
        // The setting is split on single spaces here, so its project names must be separated by
        // exactly one space.
        assertEquals(new HashSet<String>(Arrays.asList(settings.getProperty("projects").split(" "))),
                     projects);
        // Exactly two os. entries are expected in the settings, each described as that setting's
        // value.
        assertEquals(2, tb.getOSList().size());
        for (OSDescriptor os : tb.getOSList())
            assertEquals(settings.getProperty("os." + os.getName()), os.getDescription());
    }

    @Test
    public void myExperimentsAreMineAndAllAreAll() throws Exception
    {
        TestbedControl tb = connect("user1");
        EmulabID mine = create(tb);
        EmulabID theirs = create(connect("user2"));
        String list = tb.getMyExperiments().toString();
        // A descriptor is expected to print as (name, description, head, state), here with an
        // empty description.
        assertTrue(list.contains("(" + mine + ", , user1, active)"));
        // The trailing comma keeps testbed/exp1 from matching inside testbed/exp12.
        assertFalse(list.contains(theirs + ","));
        list = tb.getAllExperiments().toString();
        assertTrue(list.contains(mine + ",") && list.contains("(" + theirs + ", , user2, active)"));
    }

    /**
     * Builds a client context holding user1's key, trusting only the given CA, with server checks
     * on. It returns true if the handshake completes and false on any SSLException, and the socket
     * is closed either way.
     */
    static boolean handshake(InputStream ca) throws Exception
    {
        ContextWrapper wrap = new ContextWrapper();
        wrap.loadCert(new FileInputStream("stubs/user1.pem"));
        wrap.loadCA(ca);
        wrap.verifyServer(true);
        SSLSocket socket = (SSLSocket)wrap.getSocketFactory().createSocket("localhost", boss.getPort());
        try {
            socket.startHandshake();
            return true;
        } catch (SSLException e) {
            return false;
        } finally {
            socket.close();
        }
    }

    @Test
    public void socketFactoryTrustsOnlyTheLoadedCA() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("stubs/boss.p12"), settings.getProperty("keystore.password").toCharArray());
        // Wraps the boss's own certificate as PEM text so it can be loaded as the CA.
        String pem = "-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(ks.getCertificate("boss").getEncoded())
            + "\n-----END CERTIFICATE-----\n";
        assertTrue(handshake(new ByteArrayInputStream(pem.getBytes())));
        // With user2's PEM used as the CA instead, the handshake must fail.
        assertFalse(handshake(new FileInputStream("stubs/user2.pem")));
    }

    @Test
    public void badIdsAreRefused() throws Exception
    {
        final TestbedControl tb = connect("user1");
        // This id is valid but not an EmulabID, so terminate is expected to refuse it, as
        // getStatus refuses null.
        final ExperimentID other = new ExperimentID() {
            public boolean valid() { return true; }
            public String getName() { return "testbed/other"; }
        };
        assertTrue(thrown(() -> tb.getStatus(null)) instanceof TestbedException);
        assertTrue(thrown(() -> tb.terminate(other)) instanceof TestbedException);
    }

    @Test
    public void refusedCallsCarryTheServerOutput() throws Exception
    {
        final TestbedControl tb = connect("user1");
        // The server's output text is expected inside the exception message.
        assertTrue(thrown(() -> tb.create(new EmulabID("nope", "x"), NS)).getMessage()
                   .contains("Not a member of project nope"));
        assertTrue(thrown(() -> tb.terminate(new EmulabID("testbed", "none"))).getMessage()
                   .contains("No such experiment testbed/none"));
    }

    @Test
    public void asn1RejectsOtherData() throws Exception
    {
        // Malformed input must raise IOException, not another exception.
        assertTrue(thrown(() -> ASN1Sequence.getVals(new byte[] { 4, 1, 0 }, 1)) instanceof IOException);
        assertTrue(thrown(() -> ASN1Sequence.getVals(new byte[] { 48, 3, 4, 1, 0 }, 1)) instanceof IOException);
    }

    @Test
    public void pemWithoutKeyIsRefused() throws Exception
    {
        // Empty PEM text has no BEGIN marker, so getBlock throws with a message naming RSA PRIVATE
        // KEY.
        Exception e = thrown(() -> new OpenSSLData(new StringReader("")).getKey());
        assertTrue(e instanceof IOException && e.getMessage().contains("RSA PRIVATE KEY"));
    }
}
