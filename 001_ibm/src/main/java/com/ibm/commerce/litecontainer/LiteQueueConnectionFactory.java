/*
 * Provides an in-process JMS queue provider in which the factory hands out connections,
 * connections hand out sessions, and sessions create in-memory queues, senders, receivers and text
 * messages. Sending never places a message on a queue; it offers the message in turn to the
 * response simulators that the static initializer loads from LiteContext._jms keys starting with
 * "responseSimulator.", and the first one that returns true consumes it. Receivers only poll a
 * LiteQueue's own item list, so something must call enqueue on that same LiteQueue instance for
 * them to get anything. Every LiteTextMessage takes its id from one static counter shared by all
 * messages. Many optional JMS calls print a notice and return null, and sessions report themselves
 * transacted while commit and rollback do nothing.
 */
package com.ibm.commerce.litecontainer;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public final class LiteQueueConnectionFactory implements QueueConnectionFactory {

    private static final String COPYRIGHT = "(c) Copyright Sample " +
                                             "Vendor 1996,2005";

    /**
     * Shared by every message of every connection; it is changed only inside generateJMSMessageID,
     * so ids are unique within one class loading until the int wraps past 2147483647 to negative
     * values.
     */
    private static int _messageCounter = 0;
    /**
     * Filled once by the static initializer below and only read afterwards by
     * LiteQueueSender.send, which asks the simulators in the order they were added here, that is,
     * the order in which the key enumeration returned their keys.
     */
    private static Vector _responseSimulators = new Vector();
    static {
        // Initialize all response simulators.
        Enumeration jmsKeys = LiteContext._jms.getKeys();
        // Every key in the JMS configuration is examined, and the value of each matching key is
        // taken as a fully qualified class name.
        while (jmsKeys.hasMoreElements()) {
            String key = (String) jmsKeys.nextElement();
            // Only keys with this prefix name simulators; the text after the prefix is not used,
            // so it serves only to keep the keys distinct.
            if (key.startsWith("responseSimulator.")) {
                // The try wraps each entry on its own, so a missing class, a failed constructor or
                // a class that is not a LiteResponseSimulator only prints a stack trace and the
                // remaining keys are still loaded.
                try {
                    // Get an instance of the object.
                    Class responseSimulatorClass = Class.forName(LiteContext._jms.getString(key));
                    // newInstance needs an accessible no-argument constructor; a class of the
                    // wrong type fails here with a ClassCastException, which the catch below
                    // handles like any other failure.
                    LiteResponseSimulator responseSimulator = (LiteResponseSimulator) responseSimulatorClass.newInstance();
                    _responseSimulators.add(responseSimulator);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The lock is on the class, so concurrent message construction cannot hand out the same id;
     * the pre-increment makes the first id "1", the second "2", and so on.
     */
    public synchronized static String generateJMSMessageID() {
        return String.valueOf(++_messageCounter);
    }

    /**
     * Each call returns a new, independent connection; there is no pooling and no shared state
     * except the static simulator list and counter.
     */
    public QueueConnection createQueueConnection() throws JMSException {
        return new LiteQueueConnection();
    }

    /**
     * The user name and password are ignored, so this behaves exactly like the no-argument form.
     */
    public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
        return new LiteQueueConnection();
    }

    // JMS 1.1: the domain-neutral connection is a queue connection.
    public Connection createConnection() throws JMSException {
        return createQueueConnection();
    }

    public Connection createConnection(String userName, String password) throws JMSException {
        return createQueueConnection(userName, password);
    }

    /**
     * Holds only a client id, an exception listener and a started flag, each set and returned as
     * given; sessions are created whether or not start has been called.
     */
    public static final class LiteQueueConnection implements QueueConnection {
        private String _clientID;
        private ExceptionListener _exceptionListener;
        private boolean _started = false;

        public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
            System.out.println("LiteQueueConnection.createConnectionConsumer not implemented.");
            return null;
        }

        /**
         * Both arguments are ignored; each call returns a fresh session with nothing shared
         * between sessions.
         */
        public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
            return new LiteQueueSession();
        }

        public String getClientID() throws JMSException {
            return _clientID;
        }

        public void setClientID(String clientID) throws JMSException {
            _clientID = clientID;
        }

        public ConnectionMetaData getMetaData() throws JMSException {
            System.out.println("LiteQueueConnection.getMetaData not implemented.");
            return null;
        }

        public ExceptionListener getExceptionListener() throws JMSException {
            return _exceptionListener;
        }

        public void setExceptionListener(ExceptionListener listener) throws JMSException {
            _exceptionListener = listener;
        }

        public void start() throws JMSException {
            _started = true;
        }

        public void stop() throws JMSException {
            _started = false;
        }

        public void close() throws JMSException {
            System.out.println("LiteQueueConnection.close not implemented.");
        }

        // JMS 1.1
        public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
            return createQueueSession(transacted, acknowledgeMode);
        }

        public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
            System.out.println("LiteQueueConnection.createConnectionConsumer not implemented.");
            return null;
        }

        public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
            System.out.println("LiteQueueConnection.createDurableConnectionConsumer not implemented.");
            return null;
        }

    }

    /**
     * Acts as the factory for queues, senders, receivers and text messages; apart from the message
     * listener it keeps no state, so a session can be shared or discarded freely.
     */
    public final static class LiteQueueSession implements QueueSession {
        private MessageListener _messageListener;

        /**
         * Each call builds a new LiteQueue with its own empty item list, so two calls with the
         * same name give queues that do not share messages; a receiver and whatever enqueues for
         * it must hold the same instance.
         */
        public Queue createQueue(String queueName) throws JMSException {
            return new LiteQueue(queueName);
        }

        /**
         * The receiver constructor casts the queue to LiteQueue, so a Queue from any other
         * implementation fails with a ClassCastException.
         */
        public QueueReceiver createReceiver(Queue queue) throws JMSException {
            return new LiteQueueReceiver(queue);
        }

        public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
            return new LiteQueueReceiver(queue, messageSelector);
        }

        /**
         * The sender likewise casts to LiteQueue, so only queues from createQueue are accepted.
         */
        public QueueSender createSender(Queue queue) throws JMSException {
            return new LiteQueueSender(queue);
        }

        public QueueBrowser createBrowser(Queue queue) throws JMSException {
            System.out.println("LiteQueueSession.createBrowser not implemented");
            return null;
        }

        public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
            System.out.println("LiteQueueSession.createBrowser not implemented");
            return null;
        }

        public TemporaryQueue createTemporaryQueue() throws JMSException {
            System.out.println("LiteQueueSession.createTemporaryQueue not implemented");
            return null;
        }

        public BytesMessage createBytesMessage() throws JMSException {
            System.out.println("LiteQueueSession.createBytesMessage not implemented");
            return null;
        }

        public MapMessage createMapMessage() throws JMSException {
            System.out.println("LiteQueueSession.createMapMessage not implemented");
            return null;
        }

        public Message createMessage() throws JMSException {
            System.out.println("LiteQueueSession.createMessage not implemented");
            return null;
        }

        public ObjectMessage createObjectMessage() throws JMSException {
            System.out.println("LiteQueueSession.createObjectMessage not implemented");
            return null;
        }

        public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
            System.out.println("LiteQueueSession.createObjectMessage not implemented");
            return null;
        }

        public StreamMessage createStreamMessage() throws JMSException {
            System.out.println("LiteQueueSession.createStreamMessage not implemented");
            return null;
        }

        /**
         * Text messages are the only message type these sessions can create; the other create
         * methods above return null.
         */
        public TextMessage createTextMessage() throws JMSException {
            return new LiteTextMessage();
        }

        public TextMessage createTextMessage(String text) throws JMSException {
            return new LiteTextMessage(text);
        }

        /**
         * Reports transacted, matching getAcknowledgeMode, but commit and rollback below are
         * empty, so a send takes effect at once and cannot be undone.
         */
        public boolean getTransacted() throws JMSException {
            return true;
        }

        public void commit() throws JMSException {
        }

        public void rollback() throws JMSException {
        }

        public void close() throws JMSException {
        }

        public void recover() throws JMSException {
        }

        public MessageListener getMessageListener() throws JMSException {
            return _messageListener;
        }

        public void setMessageListener(MessageListener listener) throws JMSException {
            _messageListener = listener;
        }

        public void run() {
        }

        // JMS 1.1: destinations are queues here, as in createSender and createReceiver.
        public int getAcknowledgeMode() throws JMSException {
            return Session.SESSION_TRANSACTED;
        }

        /**
         * Destinations are cast to Queue, so passing a Topic throws a ClassCastException rather
         * than a JMSException.
         */
        public MessageProducer createProducer(Destination destination) throws JMSException {
            return createSender((Queue) destination);
        }

        public MessageConsumer createConsumer(Destination destination) throws JMSException {
            return createReceiver((Queue) destination);
        }

        public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
            return createReceiver((Queue) destination, messageSelector);
        }

        /**
         * The noLocal flag has no meaning for queues here and is dropped; the selector is passed
         * through.
         */
        public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
            return createReceiver((Queue) destination, messageSelector);
        }

        public Topic createTopic(String topicName) throws JMSException {
            System.out.println("LiteQueueSession.createTopic not implemented");
            return null;
        }

        public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
            System.out.println("LiteQueueSession.createDurableSubscriber not implemented");
            return null;
        }

        public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
            System.out.println("LiteQueueSession.createDurableSubscriber not implemented");
            return null;
        }

        public TemporaryTopic createTemporaryTopic() throws JMSException {
            System.out.println("LiteQueueSession.createTemporaryTopic not implemented");
            return null;
        }

        public void unsubscribe(String name) throws JMSException {
            System.out.println("LiteQueueSession.unsubscribe not implemented");
        }

    }

    /**
     * A FIFO list of arbitrary objects; dequeue and enqueue are synchronized on the queue instance
     * so several receivers and producers can share one queue.
     */
    public static final class LiteQueue implements Queue {
        private String _queueName;
        private Vector _items = new Vector();

        public LiteQueue(String queueName) {
            _queueName = queueName;
        }

        public String getQueueName() throws JMSException {
            return _queueName;
        }

        public String toString() {
            return _queueName;
        }

        /**
         * Returns the oldest item, or null when the list is empty; receivers treat null as
         * "nothing yet", so an enqueued null is removed here and looks the same as an empty queue.
         */
        public synchronized Object dequeue() {
            if (_items.size() > 0) {
                return _items.remove(0);
            }

            return null;
        }

        /**
         * Appending at the end while dequeue removes from index 0 keeps first-in, first-out order.
         */
        public synchronized void enqueue(Object object) {
            _items.add(object);
        }
    }

    /**
     * Keeps per-sender defaults used by the shorter send overloads; all of them end in the
     * five-argument send.
     */
    public final static class LiteQueueSender implements QueueSender {
        private LiteQueue _queue;
        private boolean _disableMessageID = true;
        private boolean _disableMessageTimestamp = true;
        private int _deliveryMode = DeliveryMode.PERSISTENT;
        private int _priority = Message.DEFAULT_PRIORITY;
        private long _timeToLive = Message.DEFAULT_TIME_TO_LIVE;

        public LiteQueueSender(Queue queue) {
            _queue = (LiteQueue) queue;
        }

        public Queue getQueue() throws JMSException {
            return _queue;
        }

        /**
         * Uses this sender's queue and its current delivery mode, priority and time to live, as
         * set through the setters below.
         */
        public void send(Message message) throws JMSException {
            send(_queue, message, _deliveryMode, _priority, _timeToLive);
        }

        public void send(Message message, int deliveryMode, int priority, long timeToLive)
                throws JMSException {
            send(_queue, message, deliveryMode, priority, timeToLive);
        }

        public void send(Queue queue, Message message) throws JMSException {
            send(queue, message, _deliveryMode, _priority, _timeToLive);
        }

        /**
         * The queue, delivery mode, priority and time to live are not applied: the message is
         * neither enqueued nor stamped, only offered to each simulator in list order until one
         * returns true. For example, with two simulators where the first throws and the second
         * returns true, one stack trace is printed and the method returns. If none accepts it, the
         * message is printed and the call still returns normally.
         */
        public void send(Queue queue, Message message, int deliveryMode, int priority,
                         long timeToLive) throws JMSException {
            // Look for a response simulator which can process this message.
            for (int i = 0; i < _responseSimulators.size(); ++i) {
                LiteResponseSimulator responseSimulator = (LiteResponseSimulator) _responseSimulators.get(i);
                // Each simulator gets its own try, so an exception in one prints a stack trace and
                // the next simulator still gets the message.
                try {
                    if (responseSimulator.processMessage(message)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // None of the response simulators were able to process
            // this message.
            System.out.println("None of the registered simulators was able to process the following message:");
            // Printing uses the message's toString; for a LiteTextMessage that is its text, which
            // prints as "null" when no text was set.
            System.out.println(message);
        }

        // JMS 1.1
        public Destination getDestination() throws JMSException {
            return _queue;
        }

        /**
         * The JMS 1.1 overloads cast to Queue and reuse the queue overloads, so non-queue
         * destinations fail with a ClassCastException.
         */
        public void send(Destination destination, Message message) throws JMSException {
            send((Queue) destination, message);
        }

        public void send(Destination destination, Message message, int deliveryMode, int priority,
                         long timeToLive) throws JMSException {
            send((Queue) destination, message, deliveryMode, priority, timeToLive);
        }

        public void setDisableMessageID(boolean value) throws JMSException {
            _disableMessageID = value;
        }

        public boolean getDisableMessageID() throws JMSException {
            return _disableMessageID;
        }

        public void setDisableMessageTimestamp(boolean value) throws JMSException {
            _disableMessageTimestamp = value;
        }

        public boolean getDisableMessageTimestamp() throws JMSException {
            return _disableMessageTimestamp;
        }

        public void setDeliveryMode(int deliveryMode) throws JMSException {
            _deliveryMode = deliveryMode;
        }

        public int getDeliveryMode() throws JMSException {
            return _deliveryMode;
        }

        public void setPriority(int defaultPriority) throws JMSException {
            _priority = defaultPriority;
        }

        public int getPriority() throws JMSException {
            return _priority;
        }

        public void setTimeToLive(long timeToLive) throws JMSException {
            _timeToLive = timeToLive;
        }

        public long getTimeToLive() throws JMSException {
            return _timeToLive;
        }

        public void close() throws JMSException {
        }

    }

    /**
     * Takes messages from one LiteQueue in FIFO order through three polling variants; the selector
     * and listener are only stored and returned by their getters.
     */
    public final static class LiteQueueReceiver implements QueueReceiver {
        LiteQueue _queue;
        String _messageSelector;
        MessageListener _messageListener;

        public LiteQueueReceiver(Queue queue) {
            _queue = (LiteQueue) queue;
        }

        public LiteQueueReceiver(Queue queue, String messageSelector) {
            _queue = (LiteQueue) queue;
            _messageSelector = messageSelector;
        }

        public Queue getQueue() throws JMSException {
            return _queue;
        }

        public String getMessageSelector() throws JMSException {
            return _messageSelector;
        }

        public MessageListener getMessageListener() throws JMSException {
            return _messageListener;
        }

        public void setMessageListener(MessageListener listener) throws JMSException {
            _messageListener = listener;
        }

        /**
         * Blocks until a message arrives, checking the queue every 500 ms; the only way out of the
         * loop is a successful dequeue.
         */
        public Message receive() throws JMSException {
            Message message = null;
            while (message == null) {
                message = (Message) _queue.dequeue();
                if (message != null) {
                    break;
                }

                // Any exception from sleep, including an interrupt, is swallowed and polling goes
                // on, so interrupting the thread does not end the wait.
                try {
                    // Sleep for a half second and try again.
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }

            return message;
        }

        /**
         * Polls once per step and subtracts 500 from the remaining time after each sleep. With a
         * timeout of 1200: poll, sleep 500, 700 left; poll, sleep 500, 200 left; poll, sleep 200,
         * -300 left; final poll and return, so there are four polls and 1200 ms of sleep.
         */
        public Message receive(long timeout) throws JMSException {
            Message message = null;
            while (message == null) {
                message = (Message) _queue.dequeue();
                if (message != null) {
                    break;
                }
                // A timeout of zero or less, given directly or reached by the subtraction below,
                // ends the wait after the poll just made, returning null if that poll found
                // nothing.
                if (timeout <= 0) {
                    break;
                }

                try {
                    // Sleep for at most a half second and try again.
                    Thread.sleep(timeout > 500 ? 500 : timeout);
                } catch (Exception e) {
                }
                // 500 is subtracted even after a shorter final sleep, which drives the remainder
                // to zero or below and guarantees the next pass ends the loop.
                timeout = timeout - 500;
            }
            return message;
        }

        /**
         * A single dequeue: the oldest message, or null at once when the queue is empty.
         */
        public Message receiveNoWait() throws JMSException {
            return (Message) _queue.dequeue();
        }

        public void close() throws JMSException {
        }

    }

    /**
     * Stores the text, the JMS header fields and the properties as plain values; only the message
     * id is filled in automatically, at construction, and nothing here stamps the timestamp,
     * destination or expiration.
     */
    public final static class LiteTextMessage implements TextMessage {
        private String _text;
        private String _jmsMessageID;
        private long _jmsTimestamp;
        private String _jmsCorrelationID;
        private Destination _jmsReplyTo;
        private Destination _jmsDestination;
        private int _jmsDeliveryMode;
        private boolean _jmsRedelivered;
        private String _jmsType;
        private long _jmsExpiration;
        private int _jmsPriority;
        /**
         * A Hashtable, so setting a property with a null name or a null value throws a
         * NullPointerException.
         */
        private Hashtable _properties;

        public LiteTextMessage() {
            super();

            // Each message takes the next id from the shared counter, so two messages built one
            // after the other get ids such as "7" and "8".
            _jmsMessageID = LiteQueueConnectionFactory.generateJMSMessageID();
            _properties = new Hashtable();
        }

        public LiteTextMessage(String text) {
            super();

            _text = text;
            _jmsMessageID = LiteQueueConnectionFactory.generateJMSMessageID();
            _properties = new Hashtable();
        }

        public void setText(String string) throws JMSException {
            _text = string;
        }

        public String getText() throws JMSException {
            return _text;
        }

        public void acknowledge() throws JMSException {
            System.out.println("LiteTextMessage.acknowledge not implemented.");
        }

        public void clearBody() throws JMSException {
            System.out.println("LiteTextMessage.clearBody not implemented.");
        }

        public String getJMSMessageID() throws JMSException {
            return _jmsMessageID;
        }

        public void setJMSMessageID(String id) throws JMSException {
            _jmsMessageID = id;
        }

        public long getJMSTimestamp() throws JMSException {
            return _jmsTimestamp;
        }

        public void setJMSTimestamp(long timestamp) throws JMSException {
            _jmsTimestamp = timestamp;
        }

        /**
         * Encodes with the platform default charset; the setter below decodes with the same
         * default, so bytes round-trip unchanged only when they form valid text in that charset.
         */
        public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
            return _jmsCorrelationID == null ? null : _jmsCorrelationID.getBytes();
        }

        public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
            if (correlationID == null) {
                _jmsCorrelationID = null;
            } else {
                _jmsCorrelationID = new String(correlationID);
            }
        }

        public void setJMSCorrelationID(String correlationID) throws JMSException {
            _jmsCorrelationID = correlationID;
        }

        public String getJMSCorrelationID() throws JMSException {
            return _jmsCorrelationID;
        }

        public Destination getJMSReplyTo() throws JMSException {
            return _jmsReplyTo;
        }

        public void setJMSReplyTo(Destination replyTo) throws JMSException {
            _jmsReplyTo = replyTo;
        }

        public Destination getJMSDestination() throws JMSException {
            return _jmsDestination;
        }

        public void setJMSDestination(Destination destination) throws JMSException {
            _jmsDestination = destination;
        }

        public int getJMSDeliveryMode() throws JMSException {
            return _jmsDeliveryMode;
        }

        public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
            _jmsDeliveryMode = deliveryMode;
        }

        public boolean getJMSRedelivered() throws JMSException {
            return _jmsRedelivered;
        }

        public void setJMSRedelivered(boolean redelivered) throws JMSException {
            _jmsRedelivered = redelivered;
        }

        public String getJMSType() throws JMSException {
            return _jmsType;
        }

        public void setJMSType(String type) throws JMSException {
            _jmsType = type;
        }

        public long getJMSExpiration() throws JMSException {
            return _jmsExpiration;
        }

        public void setJMSExpiration(long expiration) throws JMSException {
            _jmsExpiration = expiration;
        }

        public int getJMSPriority() throws JMSException {
            return _jmsPriority;
        }

        public void setJMSPriority(int priority) throws JMSException {
            _jmsPriority = priority;
        }

        public void clearProperties() throws JMSException {
            _properties.clear();
        }

        public boolean propertyExists(String name) throws JMSException {
            return _properties.containsKey(name);
        }

        /**
         * Each typed getter follows one pattern: an absent property gives that type's default
         * (false, 0 or null), a value stored with exactly this type is returned, and any other
         * type throws MessageFormatException. There is no conversion, so a property set with
         * setIntProperty to 5 and read with getLongProperty throws.
         */
        public boolean getBooleanProperty(String name) throws JMSException {
            Object value = _properties.get(name);
            if (value != null) {
                if (value instanceof Boolean) {
                    return ((Boolean) value).booleanValue();
                } else {
                    throw new MessageFormatException("Property " + name + " is not of type boolean.");
                }
            }

            return false;
        }

        public byte getByteProperty(String name) throws JMSException {
            Object value = _properties.get(name);
            if (value != null) {
                if (value instanceof Byte) {
                    return ((Byte) value).byteValue();
                } else {
                    throw new MessageFormatException("Property " + name + " is not of type byte.");
                }
            }

            return 0;
        }

        public short getShortProperty(String name) throws JMSException {
            Object value = _properties.get(name);
            if (value != null) {
                if (value instanceof Short) {
                    return ((Short) value).shortValue();
                } else {
                    throw new MessageFormatException("Property " + name + " is not of type short.");
                }
            }

            return 0;
        }

        public int getIntProperty(String name) throws JMSException {
            Object value = _properties.get(name);
            if (value != null) {
                if (value instanceof Integer) {
                    return ((Integer) value).intValue();
                } else {
                    throw new MessageFormatException("Property " + name + " is not of type integer.");
                }
            }

            return 0;
        }

        public long getLongProperty(String name) throws JMSException {
            Object value = _properties.get(name);
            if (value != null) {
                if (value instanceof Long) {
                    return ((Long) value).longValue();
                } else {
                    throw new MessageFormatException("Property " + name + " is not of type long.");
                }
            }

            return 0;
        }

        public float getFloatProperty(String name) throws JMSException {
            Object value = _properties.get(name);
            if (value != null) {
                if (value instanceof Float) {
                    return ((Float) value).floatValue();
                } else {
                    throw new MessageFormatException("Property " + name + " is not of type float.");
                }
            }

            return (float) 0;
        }

        public double getDoubleProperty(String name) throws JMSException {
            Object value = _properties.get(name);
            if (value != null) {
                if (value instanceof Double) {
                    return ((Double) value).doubleValue();
                } else {
                    throw new MessageFormatException("Property " + name + " is not of type double.");
                }
            }

            return (double) 0;
        }

        /**
         * Absent properties give null here rather than an exception.
         */
        public String getStringProperty(String name) throws JMSException {
            Object value = _properties.get(name);
            if (value != null) {
                if (value instanceof String) {
                    return (String) value;
                } else {
                    throw new MessageFormatException("Property " + name + " is not of type String.");
                }
            }

            return null;
        }

        /**
         * Returns whatever object was stored, without any type check, or null when the name is
         * absent.
         */
        public Object getObjectProperty(String name) throws JMSException {
            return _properties.get(name);
        }

        /**
         * The names come from the Hashtable keys, in no defined order.
         */
        public Enumeration getPropertyNames() throws JMSException {
            return _properties.keys();
        }

        /**
         * Setters wrap primitives in their boxed types so the typed getters can check instanceof;
         * setting a name again replaces the old value whatever its type.
         */
        public void setBooleanProperty(String name, boolean value) throws JMSException {
            _properties.put(name, new Boolean(value));
        }

        public void setByteProperty(String name, byte value) throws JMSException {
            _properties.put(name, new Byte(value));
        }

        public void setShortProperty(String name, short value) throws JMSException {
            _properties.put(name, new Short(value));
        }

        public void setIntProperty(String name, int value) throws JMSException {
            _properties.put(name, new Integer(value));
        }

        public void setLongProperty(String name, long value) throws JMSException {
            _properties.put(name, new Long(value));
        }

        public void setFloatProperty(String name, float value) throws JMSException {
            _properties.put(name, new Float(value));
        }

        public void setDoubleProperty(String name, double value) throws JMSException {
            _properties.put(name, new Double(value));
        }

        /**
         * A null value throws a NullPointerException from the Hashtable rather than clearing the
         * property.
         */
        public void setStringProperty(String name, String value) throws JMSException {
            _properties.put(name, value);
        }

        public void setObjectProperty(String name, Object value) throws JMSException {
            _properties.put(name, value);
        }

        /**
         * Returns the text only, without the id or properties; this is what send prints when no
         * simulator accepts the message.
         */
        public String toString() {
            return _text;
        }

    }

}
