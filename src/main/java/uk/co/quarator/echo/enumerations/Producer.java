/*
 * Each constant would carry its numeric producer id, read through getId; the lone semicolon lets
 * the field and constructor follow an empty constant list.
 */
package uk.co.quarator.echo.enumerations;

/**
 * Built-in producers, consulted by Media only when no remote producer config has been fetched.
 * None are built in: producer ids come from the remote producer config.
 */
public enum Producer {
    ;

    private final int id;

    Producer(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
