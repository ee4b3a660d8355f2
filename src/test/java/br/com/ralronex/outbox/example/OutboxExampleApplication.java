/*
 * Runs as a Spring Boot application in the test tree. It supplies a TenantClient with one active
 * and one inactive tenant and registers a polling entry at startup. It also listens on a
 * server-named queue bound to every routing key of the pedido exchange. Listener failures go to
 * the bean named errorHandler.
 */
package br.com.ralronex.outbox.example;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.publisher.SchedulerPublisher;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.ExchangeTypes;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.handler.annotation.Headers;

/**
 * A service that uses the library: its outbox rows of aggregate type "pedido" are published, and its
 * listener reads them back through the before-process hook.
 */
@SpringBootApplication
@Slf4j
public class OutboxExampleApplication {

  public static final String EXCHANGE = "pedido";

  @Autowired
  private OutBoxBeforeProcessHook outBoxBeforeProcessHook;

  public static void main(String[] args) {
    SpringApplication.run(OutboxExampleApplication.class, args);
  }

  @Bean
  public static TenantClient tenantClient() {
    // These tenant ids match the keys used in the tests: an event keyed ativo passes the hook, and
    // one keyed inativo is rejected.
    return new TenantClient(new Tenant("ativo", true), new Tenant("inativo", false));
  }

  @Bean
  public ApplicationRunner registerPolling(SchedulerPublisher schedulerPublisher) {
    // Registers a no-op callback under the key exemplo once the context has started, so the
    // publisher has an entry to poll for.
    return args -> schedulerPublisher.registerPolling("exemplo", () -> { });
  }

  /**
   * The anonymous Queue gets a server-generated name, and # matches every action, so each event on
   * the topic exchange reaches this listener.
   */
  @RabbitListener(bindings = @QueueBinding(value = @Queue,
    exchange = @Exchange(value = EXCHANGE, type = ExchangeTypes.TOPIC), key = "#"), errorHandler = "errorHandler")
  public void onEvent(OutboxEvent event, @Headers Map<String, Object> headers) {
    // Only events that the hook accepts are logged. A rejected one returns normally, so it is
    // dropped without an error.
    if (outBoxBeforeProcessHook.process(event, headers)) {
      log.info("Evento recebido: {}", event);
    }
  }
}
