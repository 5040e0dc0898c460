// Stand-in for the pub/sub service: an in-process broker. Clients subscribe to topics; publish()
// hands each message to every listener of its topic, in order, on the broker's own thread. The
// stand-in storage service publishes its change messages here.
package com.mathworks.aps.pubsub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Broker {
    public static final Broker INSTANCE = new Broker();

    private final Map<String, List<TopicListener>> fListeners = new ConcurrentHashMap<>();
    private final ExecutorService fDelivery = Executors.newSingleThreadExecutor(r -> {
        final Thread thread = new Thread(r, "pubsub-broker");
        thread.setDaemon(true);
        return thread;
    });

    private Broker() {
    }

    public void publish(final String topic, final String message) {
        final List<TopicListener> listeners = fListeners.get(topic);
        if (listeners != null) {
            for (final TopicListener listener : listeners) {
                fDelivery.execute(() -> listener.onMessage(topic, message));
            }
        }
    }

    Client connect(final LoggerListener logger) {
        return new Client() {
            private final List<StateListener> fStateListeners = new CopyOnWriteArrayList<>();
            private final List<Object[]> fSubscriptions = new CopyOnWriteArrayList<>();

            @Override
            public void addStateListener(StateListener listener) {
                fStateListeners.add(listener);
            }

            @Override
            public void subscribe(String topic, TopicListener listener) {
                fListeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
                fSubscriptions.add(new Object[]{topic, listener});
                for (StateListener stateListener : fStateListeners) {
                    stateListener.onSubscribeSuccess(topic, listener);
                }
            }

            @Override
            public void close() {
                for (Object[] subscription : fSubscriptions) {
                    fListeners.get((String) subscription[0]).remove((TopicListener) subscription[1]);
                }
                for (StateListener stateListener : fStateListeners) {
                    stateListener.onClose();
                }
                if (logger != null) {
                    logger.onLoggedMessage(LoggerLevel.INFO, "Closed");
                }
            }
        };
    }
}
