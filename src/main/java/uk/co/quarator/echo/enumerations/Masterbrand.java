/*
 * Each constant would carry the Producer it maps to; the lone semicolon is needed because the
 * field and constructor follow an empty constant list.
 */
package uk.co.quarator.echo.enumerations;

/**
 * Built-in masterbrand to producer mapping, consulted by Media only when no remote masterbrand
 * config has been fetched. None are built in: the mapping comes from the remote config.
 */
public enum Masterbrand {
    ;

    private final Producer producer;

    Masterbrand(Producer producer) {
        this.producer = producer;
    }

    public Producer getProducer() {
        return producer;
    }
}
