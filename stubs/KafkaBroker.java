// Stand-in for the Kafka cluster the server writes to: one embedded broker (spring-kafka-test's
// EmbeddedKafkaBroker, from Maven Central) on localhost:9092 with the topics application.yml names.
// Run: java -cp "$(cat target/cp.txt)" stubs/KafkaBroker.java   (see README)
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaBroker {
    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, "protocol-instruct", "protocol-t808",
                "protocol-storage", "protocol-t809", "protocol-down").kafkaPorts(9092);
        broker.afterPropertiesSet();
        System.out.println("kafka broker on " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
