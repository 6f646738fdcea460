package malik.emulator.microedition.system.protocol;

import javax.microedition.io.Connection;

/**
     * Входящее подключение.
     *
     * @see InboundConnections
     *
     */
    public interface InboundConnection extends Connection {

        /**
         * Получены данные. Метод вызывается из потока, созданного специально для этого.
         */
        public void receiveData( Object data );

    }
