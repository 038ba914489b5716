/*
 * Consumes deliveries from one RabbitMQ channel, parses each body as UTF-8 JSON and hands it to
 * Config.schedulerInQueue under this consumer's transaction type. A valid message must carry both
 * "message_type" and "message". The delivery tag, the redelivered flag and the channel object are
 * added to the message before it is queued, because Config consumes with manual ack and the ack is
 * left to later code. Two message types, and any message that fails along the way, are acked at
 * once so the broker never redelivers them.
 */
package ke.sportsbook.listener;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.Props;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SportsBookFeed extends DefaultConsumer {

    private final Logger ELOGGER = LoggerFactory.getLogger("error");

    Channel channel;
    Props props;
    Config config;
    String transactionalType;

    /**
     * The transaction type is the channel name ("prematch", "live", etc.) that decides which
     * scheduler queue receives the messages.
     */
    public SportsBookFeed(Channel ch, Props p, Config cfg, String transactionType) {
        super(ch);
        channel = ch;
        props = p;
        config = cfg;
        transactionalType = transactionType;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        String message = null;
        try {
            message = new String(body, "UTF-8");
            JSONObject msg = new JSONObject(message);
            String messageType = msg.has("message_type") ? msg.getString("message_type") : null;
            JSONObject json = msg.has("message") ? msg.getJSONObject("message") : null;

            if (messageType == null || json == null) {
                throw new Exception("Invalid broker message format! *** " + msg.toString());
            }

            // The type is trimmed and written back so that both the switch below and downstream
            // readers see the same value, e.g. " bet_cancel1 " becomes "bet_cancel1".
            messageType = messageType.trim();
            long deliveryTag = envelope.getDeliveryTag();
            // These fields let whoever finally processes the message ack it on the channel that
            // delivered it.
            msg.put("delivery_tag", deliveryTag);
            msg.put("redelivered", envelope.isRedeliver());
            msg.put("channel", channel);
            msg.put("message_type", messageType);

            // These two types are acked and dropped here. Every other type is queued without an
            // ack.
            switch (messageType) {
                case "bet_cancel1":
                case "rollback_bet_cancel1":
                    channel.basicAck(deliveryTag, false);
                    break;
                default:
                    // put blocks this consumer thread while the scheduler queue is full, so
                    // further deliveries on this channel wait until there is room.
                    config.schedulerInQueue(transactionalType, msg);
                    break;
            }
        } catch (Exception e) {
            // Parse errors, a missing field and an interrupted queue put all end here; the ack
            // below removes the message from the broker, so it is not processed again.
            ELOGGER.error("Exception *** " + e + " - " + message);
            channel.basicAck(envelope.getDeliveryTag(), false);
            e.printStackTrace();
        }
    }
}
