/*
 * Stand-in for the maker's utility package t3.utils, which is not available: a thread that does
 * not keep the JVM alive.
 */
package t3.utils;

public class Daemon3TThread extends Thread {

    public Daemon3TThread(Runnable target, String name) {
        super(target, name);
        setDaemon(true);
    }
}
