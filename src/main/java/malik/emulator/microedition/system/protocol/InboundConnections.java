/*
 * Keeps one shared table of local ports, keyed by protocol and port, and hands received data to
 * the connection bound to each port on a single background thread. A port is reserved with
 * registerLocalPort, bound to an InboundConnection with registerInboundConnection and released
 * with unregisterInboundConnection. notifyReceiveData only queues a task, and the worker thread
 * runs queued tasks in order. The monitor of the event queue guards both the queue and the port
 * table.
 */
package malik.emulator.microedition.system.protocol;

import java.io.IOException;
import java.util.Hashtable;

import malik.emulator.util.RunnableQueue;

/**
 * Входящие подключения.
 * <p>
 * Этот класс управляет уведомлениями протоколов приложению о принятии данных на
 * локальном сетевом порту.
 */
public final class InboundConnections {

    /**
     * Starts the single worker thread that drains the event queue. The events field is already set
     * here because field initializers run before the constructor body.
     */
    private InboundConnections() {

        new Thread( "Обработчик событий от входящих соединений" ) {
            public void run() {

                final RunnableQueue events = InboundConnections.this.events;
                Runnable event;

                for (;;) {

                    event = null;
                    synchronized (events) {

                        // Waits while the queue is empty and waits again after an interrupt. Each
                        // wake-up takes at most one task, and the task then runs after the lock is
                        // released.
                        for (;;) {
                            try {
                                if (events.isEmpty())
                                    events.wait();
                            } catch ( InterruptedException e ) {
                                e.printRealStackTrace();
                                continue;
                            }

                            if (!events.isEmpty()) {
                                event = events.peekHeadRunnable();
                                events.removeHeadElement();
                            }

                            break;
                        }
                    }

                    // The event is null after a wake-up that found the queue empty, so the outer
                    // loop just waits again.
                    if (event != null) {

                        // Вызываем событие
                        try {
                            // A RuntimeException from one task is printed and does not stop the
                            // worker, so later tasks still run.
                            event.run();
                        } catch ( RuntimeException e ) {
                            e.printRealStackTrace();
                        }

                    }

                }

            }
        }.start();

    }

    public void registerLocalPort( int protocol, int localPort ) throws IOException {

        // Only TCP (0) and UDP (1) are accepted, and ports must fit in 16 bits so they never
        // overlap the protocol bits of the key.
        if (protocol < 0 || protocol > 1)
            throw new IllegalArgumentException( "InboundConnections.registerLocalPort: аргумент protocol имеет недопустимое значение." );

        if (localPort < 0 || localPort > 65535)
            throw new IllegalArgumentException( "InboundConnections.registerLocalPort: аргумент localPort имеет недопустимое значение." );

        boolean error = false;
        synchronized (events) {
            Hashtable connections = this.connections;
            // Ключ: протокол в старших 16 битах, порт в младших
            Integer key = new Integer( (protocol << 16) | localPort );

            // The manager itself is stored as a placeholder that marks the port as reserved but
            // not bound. Reserving the same key a second time fails after the lock is left.
            if (connections.containsKey( key ))
                error = true;
            else
                connections.put( key, InboundConnections.this );
        }

        if (error)
            throw new IOException( "InboundConnections.registerLocalPort: порт уже зарезервирован." );

    }

    public void registerInboundConnection( int protocol, int localPort, final InboundConnection inboundConnection ) {

        if (protocol < 0 || protocol > 1)
            throw new IllegalArgumentException( "InboundConnections.registerInboundConnection: аргумент protocol имеет недопустимое значение." );

        if (localPort < 0 || localPort > 65535)
            throw new IllegalArgumentException( "InboundConnections.registerInboundConnection: аргумент localPort имеет недопустимое значение." );

        if (inboundConnection == null)
            throw new NullPointerException( "InboundConnections.registerInboundConnection: аргумент inboundConnection равен нулевой ссылке." );

        boolean error = false;
        synchronized (events) {
            Hashtable connections = this.connections;
            Integer key = new Integer( (protocol << 16) | localPort );

            // Binding needs a prior reservation. It replaces the placeholder or any connection
            // bound earlier to the same key.
            if (!connections.containsKey( key ))
                error = true;
            else
                connections.put( key, inboundConnection );
        }

        if (error)
            throw new IllegalStateException( "InboundConnections.registerInboundConnection: заданный порт не был зарезервирован." );

    }

    public void notifyReceiveData( final int protocol, final int localPort, final Object data ) {

        if (protocol < 0 || protocol > 1)
            throw new IllegalArgumentException( "InboundConnections.notifyReceiveData: аргумент protocol имеет недопустимое значение." );

        if (localPort < 0 || localPort > 65535)
            throw new IllegalArgumentException( "InboundConnections.notifyReceiveData: аргумент localPort имеет недопустимое значение." );

        final RunnableQueue queue = events;
        synchronized (queue) {

            // For example, UDP port 80 gives (1 << 16) | 80 = 65616, while TCP port 80 gives 80.
            final Integer key = new Integer( (protocol << 16) | localPort );
            queue.addTailElement( new Runnable() {
                public void run() {
                    Object connection;
                    // The connection is looked up only when the task runs. Data for a port that is
                    // only reserved, or that was unregistered before the task ran, is dropped.
                    if ((connection = InboundConnections.this.connections.get( key )) instanceof InboundConnection)
                        ((InboundConnection) connection).receiveData( data );
                }
            } );
            queue.notify();

        }

    }

    public void unregisterInboundConnection( int protocol, int localPort ) {

        if (protocol < 0 || protocol > 1)
            throw new IllegalArgumentException( "InboundConnections.unregisterInboundConnection: аргумент protocol имеет недопустимое значение." );

        if (localPort < 0 || localPort > 65535)
            throw new IllegalArgumentException( "InboundConnections.unregisterInboundConnection: аргумент localPort имеет недопустимое значение." );

        synchronized (events) {
            // Frees either a reservation or a binding, and removing an absent key does nothing.
            connections.remove( new Integer( (protocol << 16) | localPort ) );
        }

    }

    /**
     * Maps each Integer key either to this manager, as a reservation placeholder, or to the bound
     * InboundConnection.
     */
    final Hashtable connections = new Hashtable();
    final RunnableQueue events = new RunnableQueue();
    public static final InboundConnections instance = new InboundConnections();
    public static final int TCP = 0, UDP = 1;

}
