/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.utils;

/** An id of the form prefix:type:id, e.g. sr:match:41233519. */
public class Urn {

    private final String prefix;
    private final String type;
    private final long id;

    public Urn(String prefix, String type, long id) {
        this.prefix = prefix;
        this.type = type;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return prefix + ":" + type + ":" + id;
    }
}
