// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

/**
 * A persistent param is sent with every hit; any other only with the next one.
 */
public class ParamOption {

    private boolean persistent;

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
