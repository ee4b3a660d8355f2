/*
 * Supplies the consumer's before-process hook and its error-routing setup. When
 * multitenant.enabled is "true", a tenant-resolving hook is registered. If no hook bean exists at
 * all, a fallback hook is used. It also builds the ErrorHandlerConfig from the RabbitTemplate and
 * the application name, and declares the GLOBAL:ERROR topic exchange, the GLOBAL:ERROR:CONSUMERS
 * queue and a binding between them.
 */
package br.com.ralronex.outbox.config;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.hook.TenantBeforeProcessHook;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class OutboxConsumerErrorHooksConfiguration {

  public static final String GLOBAL_ERROR = "GLOBAL:ERROR";

  public static final String GLOBAL_ERROR_CONSUMERS = "GLOBAL:ERROR:CONSUMERS";

  @Bean
  @ConditionalOnProperty(name = "multitenant.enabled", havingValue = "true")
  public OutBoxBeforeProcessHook tenantBeforeProcessHook(TenantClient tenantClient) {
    log.info("Ativando TenantBeforeProcessHook");
    return new TenantBeforeProcessHook(tenantClient);
  }

  /**
   * The fallback is registered only when no other OutBoxBeforeProcessHook bean is present. It
   * returns true for every event and header map, so no event is ever skipped.
   */
  @Bean
  @ConditionalOnMissingBean(OutBoxBeforeProcessHook.class)
  public OutBoxBeforeProcessHook missingOutBoxBeforeProcessHook() {
    log.info("Nenhum OutBoxBeforeProcessHook encontrado, usando o default");
    return (outboxEvent, headers) -> true;
  }

  /**
   * The cast requires the AmqpAdmin to be a RabbitAdmin, or startup fails with a
   * ClassCastException. Ignoring declaration exceptions lets the context keep starting when
   * declaring an exchange, queue or binding is rejected by the broker.
   */
  @Bean
  public ErrorHandlerConfig errorHandler(final RabbitTemplate rabbitTemplate, AmqpAdmin admin,
                                         @Value("${spring.application.name}") String applicationName) {
    ((RabbitAdmin) admin).setIgnoreDeclarationExceptions(true);
    log.info("Configurando Error Handler padrão");
    return new ErrorHandlerConfig(rabbitTemplate, applicationName);
  }

  @Bean
  public TopicExchange topicError() {
    return new TopicExchange(GLOBAL_ERROR);
  }

  @Bean
  public Queue queueGlobalErrorConsumers() {
    return new Queue(GLOBAL_ERROR_CONSUMERS);
  }

  /**
   * Bindings refer to exchanges by name, so the new TopicExchange with the same name targets the
   * declared bean. The empty routing key only matches messages that are published with an empty
   * key.
   */
  @Bean
  public Binding queueToExchangeGlobalError(final Queue queueGlobalErrorConsumers) {
    return BindingBuilder.bind(queueGlobalErrorConsumers)
      .to(new TopicExchange(GLOBAL_ERROR)).with("");
  }

}
