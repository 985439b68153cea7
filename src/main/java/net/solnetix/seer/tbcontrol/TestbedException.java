/*
 * Wraps a testbed failure as either a message, such as server output, or a cause.
 */
package net.solnetix.seer.tbcontrol;

/*
 * A testbed call that failed.
 */
public class TestbedException extends Exception {
    public TestbedException(String message)
    {
        super(message);
    }
    public TestbedException(Throwable cause)
    {
        super(cause);
    }
}
