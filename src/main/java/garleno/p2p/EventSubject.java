/*
 * Observers are added and removed by instance, and each notification carries one string.
 */
package garleno.p2p;

/**
 * 消息的发布者，收到的消息交给所有观察者
 */
public interface EventSubject {

    void registerObserver(EventObserver o);

    void removeObserver(EventObserver o);

    void notifyObserver(String orderMsg);
}
