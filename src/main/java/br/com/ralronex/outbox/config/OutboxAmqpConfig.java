/*
 * Loads only when the consumer or producer flag is true, and both default to false. It imports the
 * shared Rabbit messaging setup and exposes a RabbitMessageSender built from the context's
 * RabbitTemplate and ObjectMapper.
 */
package br.com.ralronex.outbox.config;

import br.com.ralronex.outbox.publisher.RabbitMessageSender;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnExpression("${ralronex.outbox-data-integration.consumer.enabled:false} || ${ralronex.outbox-data-integration.producer.enabled:false}")
@Import({OutboxRabbitMessagingConfiguration.class})
@Slf4j
public class OutboxAmqpConfig {
  @PostConstruct
  public void postConstruct() {
    log.info("Iniciando configuração do outbox - amqp ...");
  }

  // The RabbitTemplate injected here is normally the one from the imported configuration, which
  // already carries the JSON message converter.
  @Bean
  public RabbitMessageSender messageSenderRabbit(RabbitTemplate rabbitTemplate, ObjectMapper objectMapper) {
    log.info("Configurando o sender para rabbitmq ...");
    return new RabbitMessageSender(rabbitTemplate, objectMapper);
  }
}
