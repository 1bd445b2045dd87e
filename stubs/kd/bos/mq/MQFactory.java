// Stand-in for the platform's message queue: publishers keep what they publish in memory and record it.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.world.World;

public abstract class MQFactory {
    private static final MQFactory FACTORY = new MQFactory() {
    };
    private final List<String> published = new ArrayList<>();

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return message -> {
            String text = region + "/" + queue + " " + SerializationUtils.toJsonString(message);
            published.add(text);
            World.record("mq publish " + text);
        };
    }
}
