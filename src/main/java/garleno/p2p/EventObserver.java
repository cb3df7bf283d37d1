/*
 * Receives each message text from an EventSubject it is registered with.
 */
package garleno.p2p;

public interface EventObserver {

    void handleMessage(String message);
}
