/*
 * Stand-in for the maker's utility package t3.utils, which is not available: names where the
 * analysed documents come from. It connects to nothing.
 */
package t3.utils.connman;

import java.util.UUID;

public class ConnectionInfo {

    private final UUID id = UUID.randomUUID();
    private final String name;

    /** @param name where the documents come from, as the reports show it under "Server". */
    public ConnectionInfo(String name) {
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String toShortString() {
        return name;
    }

    /** No user logs in to read documents, so the user name is empty. */
    public String getUserName() {
        return "";
    }
}
