/*
 * Part of the Coremail stand-in: its push service, a served MQTT broker (Moquette) on loopback.
 * Clients log in as a user of the Coremail data file; new mail for a user is announced on
 * /bralefen/pushmail/<email>, retained until the client clears it.
 */
package stub.coremail;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The constructor starts the broker with anonymous login off and no persistence. A login passes
 * only if its username and password match a data-file user, and any error in that check refuses
 * it. A logged-in client may use any topic. An intercept handler turns each publish it is handed
 * into a text line for getPublished, copying the payload without moving its read position.
 * announce publishes through the broker itself at QoS 1 with packet id 1.
 */
public class PushBroker {
    public static final String TOPIC_BASE = "/bralefen/pushmail/";

    private final Server server = new Server();
    private final List<String> published = Collections.synchronizedList(new ArrayList<String>());

    public PushBroker(final CoremailServer coremail, int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "false");
        properties.setProperty("persistence_enabled", "false");
        server.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "recorder";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                byte[] payload = new byte[message.getPayload().readableBytes()];
                message.getPayload().getBytes(message.getPayload().readerIndex(), payload);
                published.add(message.getTopicName() + (message.isRetainFlag() ? " retained " : " ")
                        + new String(payload, StandardCharsets.UTF_8));
                super.onPublish(message);
            }
        }), null, (clientId, username, password) -> {
            try {
                JSONArray users = coremail.getData().getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    if (user.getString("email").equals(username) && password != null
                            && user.getString("password").equals(new String(password, StandardCharsets.UTF_8))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }, new PermitAllAuthorizatorPolicy());
        coremail.setPushBroker(this);
    }

    /** Announces new mail to the user, retained for a client that connects later (QoS 0 would not be kept). */
    public void announce(String email, String text) {
        MqttPublishMessage message = new MqttPublishMessage(
                new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_LEAST_ONCE, true, 0),
                new MqttPublishVariableHeader(TOPIC_BASE + email, 1),
                Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
        server.internalPublish(message, "coremail");
    }

    /** What clients published: "topic [retained ]payload". */
    public List<String> getPublished() {
        return new ArrayList<String>(published);
    }

    public void stop() {
        server.stopServer();
    }
}
