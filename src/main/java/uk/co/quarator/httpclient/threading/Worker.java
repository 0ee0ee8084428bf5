/*
 * Takes a task to run; when and on which thread is up to the implementation.
 */
package uk.co.quarator.httpclient.threading;

public interface Worker {
    void performTask(Runnable task);
}
