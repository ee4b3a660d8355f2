/*
 * Runs the example application against a real database and broker and follows rows from insert to
 * publication and back to the listener. Rows are inserted with JDBC and their ids kept, so each
 * test deletes only its own rows afterwards. The polling delay is set to an hour so the scheduler
 * does not race the tests, which call tryingToSend themselves.
 */
package br.com.ralronex.outbox.example;

import static br.com.ralronex.outbox.config.OutboxConsumerErrorHooksConfiguration.GLOBAL_ERROR_CONSUMERS;
import static br.com.ralronex.outbox.example.OutboxExampleApplication.EXCHANGE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import br.com.ralronex.outbox.config.ErrorHandlerConfig;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.domain.OutboxEventEntity;
import br.com.ralronex.outbox.publisher.SchedulerPublisher;
import br.com.ralronex.outbox.repository.OutboxEventRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

@SpringBootTest(properties = "ralronex.outbox-data-integration.producer.polling.delay=3600000")
@ExtendWith(OutputCaptureExtension.class)
class OutboxExampleApplicationTest {

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @Autowired
  private RabbitTemplate rabbitTemplate;

  @Autowired
  private AmqpAdmin amqpAdmin;

  @Autowired
  private SchedulerPublisher schedulerPublisher;

  private final List<Long> ids = new ArrayList<>();

  /**
   * sended is not listed, so each row starts with the table's default for that column; returning
   * id gives back the generated key.
   */
  private long insert(String key) {
    var id = jdbcTemplate.queryForObject("insert into outbox_event (aggregate_type, action, key, payload) "
      + "values (?, 'criado', ?, '{\"valor\":1}') returning id", Long.class, EXCHANGE, key);
    ids.add(id);
    return id;
  }

  private boolean sended(long id) {
    // The value is unboxed, so a missing row or a null flag fails here instead of reading as
    // false.
    return jdbcTemplate.queryForObject("select sended from outbox_event where id = ?", Boolean.class, id);
  }

  @AfterEach
  void deleteRows() {
    ids.forEach(id -> jdbcTemplate.update("delete from outbox_event where id = ?", id));
  }

  @Test
  void rowsArePublishedOnceAndReadByTheListener(CapturedOutput output, @Autowired ObjectMapper objectMapper)
    throws Exception {
    var queue = "outbox.teste";
    // A non-durable, exclusive queue bound only to action criado. It collects the events this test
    // publishes and goes away with its connection.
    amqpAdmin.declareQueue(new Queue(queue, false, true, false));
    amqpAdmin.declareBinding(new Binding(queue, Binding.DestinationType.QUEUE, EXCHANGE, "criado", null));
    var ativo = insert("ativo");
    var inativo = insert("inativo");

    schedulerPublisher.tryingToSend();
    // Rows come out oldest first because findAllNotSended orders by id, so the first message is
    // the ativo row. A receive that times out returns null and fails on getBody.
    var primeiro = objectMapper.readValue(rabbitTemplate.receive(queue, 5000).getBody(), OutboxEvent.class);
    var segundo = objectMapper.readValue(rabbitTemplate.receive(queue, 5000).getBody(), OutboxEvent.class);
    assertThat(primeiro).isEqualTo(new OutboxEvent(ativo, "ativo", EXCHANGE, "criado", "{\"valor\":1}"));
    assertThat(segundo.getId()).isEqualTo(inativo);
    assertThat(sended(ativo) && sended(inativo)).isTrue();
    // A second pass publishes nothing, since both rows are now marked sended.
    schedulerPublisher.tryingToSend();
    assertThat(rabbitTemplate.receive(queue, 500)).isNull();
    amqpAdmin.deleteQueue(queue);

    // The listener runs on another thread, so the log is polled up to 50 times at 100 ms, about
    // five seconds, until the rejection of the inactive tenant shows up.
    var skipped = "Tenant com id [inativo] não está ativo";
    for (int i = 0; i < 50 && !output.getOut().contains(skipped); i++) {
      Thread.sleep(100);
    }
    assertThat(output.getOut()).contains("Evento recebido: " + primeiro, skipped);
  }

  @Test
  void pollingRunsOnTheConfiguredDelay(@Autowired ScheduledTaskHolder scheduledTaskHolder) {
    // The polling task must be registered as a fixed-delay task with the one-hour interval set in
    // this test's properties.
    assertThat(scheduledTaskHolder.getScheduledTasks()).anyMatch(scheduled -> scheduled.getTask() instanceof FixedDelayTask
      && ((FixedDelayTask) scheduled.getTask()).getInterval() == 3600000);
  }

  @Test
  void rowsLockedByAnotherPollerAreSkipped(@Autowired OutboxEventRepository outboxEventRepository,
                                           @Autowired EntityManagerFactory entityManagerFactory) {
    var id = insert("ativo");
    var primeiro = entityManagerFactory.createEntityManager();
    var segundo = entityManagerFactory.createEntityManager();
    primeiro.getTransaction().begin();
    segundo.getTransaction().begin();
    try {
      assertThat(outboxEventRepository.findAllNotSended(primeiro)).extracting(OutboxEventEntity::getId).contains(id);
      // The second query must return without the row the first transaction locked, instead of
      // blocking on that lock; the five-second timeout turns a block into a failure.
      assertThat(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> outboxEventRepository.findAllNotSended(segundo)))
        .extracting(OutboxEventEntity::getId).doesNotContain(id);
    } finally {
      // Rolling back releases the row locks and leaves the row unsent for the cleanup.
      primeiro.getTransaction().rollback();
      segundo.getTransaction().rollback();
      primeiro.close();
      segundo.close();
    }
  }

  @Test
  void failedSendLeavesTheTenantsRowsUnsent(@Autowired OutboxEventRepository outboxEventRepository,
                                            @Autowired EntityManagerFactory entityManagerFactory) {
    var enviado = insert("ativo");
    var falha = insert("ativo");
    // The sender fails only on the second row. This shows that one failure undoes the whole batch:
    // the row sent before it is not marked sended either.
    var publisher = new SchedulerPublisher(outboxEventRepository, entityManagerFactory, event -> {
      if (event.getId() == falha) {
        throw new IllegalStateException("falha no envio");
      }
    });
    publisher.registerPolling("ativo", () -> { });
    publisher.tryingToSend();
    assertThat(sended(enviado) || sended(falha)).isFalse();
  }

  @Test
  void listenerFailureGoesToGlobalErrorConsumers() {
    amqpAdmin.purgeQueue(GLOBAL_ERROR_CONSUMERS, false);
    // A body that is not JSON makes conversion fail in the example listener, which hands the
    // failure to the error handler.
    rabbitTemplate.send(EXCHANGE, "criado", MessageBuilder.withBody("não é json".getBytes())
      .setContentType(MessageProperties.CONTENT_TYPE_JSON).build());

    // The failed message arrives with its body unchanged, outbox-example as the application header
    // and the error text header present.
    var failed = rabbitTemplate.receive(GLOBAL_ERROR_CONSUMERS, 5000);
    assertThat(new String(failed.getBody())).isEqualTo("não é json");
    assertThat(failed.getMessageProperties().getHeaders()).containsEntry(ErrorHandlerConfig.APPLICATION_HEADER, "outbox-example")
      .containsKey(ErrorHandlerConfig.ERROR_MESSAGE_HEADER);
    // Finding nothing on a second receive shows the failure is not redelivered and republished,
    // because the handler returns null.
    assertThat(rabbitTemplate.receive(GLOBAL_ERROR_CONSUMERS, 1000)).isNull();
  }
}
