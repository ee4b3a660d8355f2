/*
 * Checks which beans each feature flag brings in. Only the outbox configurations start, together
 * with the Jackson, Rabbit, DataSource and Hibernate auto-configurations, on an
 * ApplicationContextRunner. Each run builds a fresh context, so properties added with
 * withPropertyValues apply to that run alone.
 */
package br.com.ralronex.outbox.config;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.audit.DefaultRabbitAuditSnapshotResolver;
import br.com.ralronex.core.audit.RabbitAuditSnapshotResolver;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.publisher.MessageSender;
import br.com.ralronex.outbox.publisher.SchedulerPublisher;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class OutboxAutoConfigurationTest {

  /**
   * The datasource URL and user are set so that the DataSource and JPA auto-configurations have
   * what they need when the producer flag is on.
   */
  private final ApplicationContextRunner runner = new ApplicationContextRunner()
    .withConfiguration(AutoConfigurations.of(OutboxAmqpConfig.class, OutboxConsumerConfig.class, OutboxProducerConfig.class,
      JacksonAutoConfiguration.class, RabbitAutoConfiguration.class, DataSourceAutoConfiguration.class,
      HibernateJpaAutoConfiguration.class))
    .withPropertyValues("spring.application.name=teste", "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/test",
      "spring.datasource.username=postgres");

  @Test
  void eachFlagBringsItsPart() {
    // With neither flag set, nothing from the outbox is present: not the shared RabbitMQ
    // configuration, the sender, the hook or the publisher.
    runner.run(context -> assertThat(context).doesNotHaveBean(OutboxRabbitMessagingConfiguration.class)
      .doesNotHaveBean(MessageSender.class).doesNotHaveBean(OutBoxBeforeProcessHook.class)
      .doesNotHaveBean(SchedulerPublisher.class));
    runner.withPropertyValues("ralronex.outbox-data-integration.consumer.enabled=true").run(context -> {
      assertThat(context).hasSingleBean(MessageSender.class).hasSingleBean(ErrorHandlerConfig.class)
        .hasSingleBean(DefaultRabbitAuditSnapshotResolver.class).doesNotHaveBean(SchedulerPublisher.class);
      // The consumer side supplies a default hook that accepts any event, even an empty one with
      // no key and no headers.
      assertThat(context.getBean(OutBoxBeforeProcessHook.class).process(new OutboxEvent(), Map.of())).isTrue();
    });
    // The producer flag brings the sender and the publisher but no hook, since the hook belongs to
    // the consumer side.
    runner.withPropertyValues("ralronex.outbox-data-integration.producer.enabled=true").run(context ->
      assertThat(context).hasSingleBean(MessageSender.class).hasSingleBean(SchedulerPublisher.class)
        .doesNotHaveBean(OutBoxBeforeProcessHook.class));
  }

  @Test
  void serviceResolverReplacesTheDefault() {
    // A resolver bean supplied by the service takes the place of the default one, so the default
    // is registered only when no other resolver is present.
    runner.withPropertyValues("ralronex.outbox-data-integration.consumer.enabled=true")
      .withBean(RabbitAuditSnapshotResolver.class, () -> new RabbitAuditSnapshotResolver() { })
      .run(context -> assertThat(context).hasSingleBean(RabbitAuditSnapshotResolver.class)
        .doesNotHaveBean(DefaultRabbitAuditSnapshotResolver.class));
  }
}
