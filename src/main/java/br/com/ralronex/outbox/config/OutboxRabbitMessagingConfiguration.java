/*
 * Sets up JSON conversion for both directions of Rabbit messaging. Outgoing messages go through a
 * RabbitTemplate whose Jackson2JsonMessageConverter wraps the context's ObjectMapper. Listener
 * containers use that same converter with a prefetch of 1. Arguments of @RabbitListener methods
 * are converted by a separate handler-method factory, which is registered through
 * configureRabbitListeners. A default audit snapshot resolver is added unless one is already
 * defined.
 */
package br.com.ralronex.outbox.config;

import br.com.ralronex.core.audit.DefaultRabbitAuditSnapshotResolver;
import br.com.ralronex.core.audit.RabbitAuditSnapshotResolver;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.annotation.RabbitListenerConfigurer;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.RabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistrar;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.handler.annotation.support.DefaultMessageHandlerMethodFactory;

@Configuration
@EnableRabbit
@Slf4j
public class OutboxRabbitMessagingConfiguration implements RabbitListenerConfigurer {

  /**
   * This mapper is injected into the configuration instance before its bean methods run, so the
   * producer converter always wraps the application's configured mapper.
   */
  @Autowired
  private ObjectMapper objectMapper;

  @Bean
  public RabbitTemplate rabbitTemplate(final ConnectionFactory connectionFactory) {
    log.info("Configurando o rabbit template ...");

    final RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
    // Calling the @Bean method inside a @Configuration class returns the container's singleton.
    // The template and the listener factory therefore share one converter instance.
    rabbitTemplate.setMessageConverter(producerJackson2MessageConverter());
    return rabbitTemplate;
  }

  @Bean
  public Jackson2JsonMessageConverter producerJackson2MessageConverter() {
    log.info("Configurando o jackson para o producer ...");
    return new Jackson2JsonMessageConverter(objectMapper);
  }

  @Bean
  public RabbitListenerContainerFactory<?> rabbitListenerContainerFactory(ConnectionFactory connectionFactory) {
    final var factory = new SimpleRabbitListenerContainerFactory();
    factory.setConnectionFactory(connectionFactory);
    factory.setMessageConverter(producerJackson2MessageConverter());
    // Each consumer holds at most one unacknowledged message at a time, so messages are handed out
    // one by one instead of being buffered on a busy consumer.
    factory.setPrefetchCount(1);
    return factory;
  }

  @Bean
  public MappingJackson2MessageConverter consumerJackson2MessageConverter() {
    log.info("Configurando o jackson para o consumer ...");
    // The no-argument constructor builds its own ObjectMapper, so converting listener method
    // arguments does not use the injected mapper's settings.
    return new MappingJackson2MessageConverter();
  }

  @Bean
  public DefaultMessageHandlerMethodFactory messageHandlerMethodFactory() {
    log.info("Configurando o handler para o consumer ...");
    final var factory = new DefaultMessageHandlerMethodFactory();
    factory.setMessageConverter(consumerJackson2MessageConverter());
    return factory;
  }

  @Override
  public void configureRabbitListeners(RabbitListenerEndpointRegistrar registrar) {
    // Every @RabbitListener endpoint registered here resolves its method arguments through this
    // factory and its consumer converter.
    registrar.setMessageHandlerMethodFactory(messageHandlerMethodFactory());
  }

  @Bean
  @ConditionalOnMissingBean(RabbitAuditSnapshotResolver.class)
  public RabbitAuditSnapshotResolver rabbitAuditSnapshotResolver(Environment environment) {
    return new DefaultRabbitAuditSnapshotResolver(environment);
  }
}
