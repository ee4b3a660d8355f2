/*
 * Serializes the whole event with Jackson and sends it through RabbitTemplate. The exchange and
 * routing key come from the event itself, so this class needs no per-type setup.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Publishes the event as JSON to the topic exchange named by its aggregate type, with its action as
 * the routing key.
 */
@AllArgsConstructor
@Slf4j
public class RabbitMessageSender implements MessageSender {

  private final RabbitTemplate rabbitTemplate;

  private final ObjectMapper objectMapper;

  @Override
  public void send(OutboxEvent event) {
    try {
      var message = MessageBuilder.withBody(objectMapper.writeValueAsBytes(event))
        .setContentType(MessageProperties.CONTENT_TYPE_JSON)
        .build();
      log.debug("Enviando evento [{}] para {} {}", event.getId(), event.getAggregateType(), event.getAction());
      // The aggregate type is the exchange and the action is the routing key. A row with type
      // pedido and action criado lands on queues bound to pedido with criado or with a pattern
      // such as #.
      rabbitTemplate.send(event.getAggregateType(), event.getAction(), message);
    } catch (JsonProcessingException e) {
      // A serialization failure is rethrown unchecked so that send needs no throws clause, and it
      // reaches the caller like any other failed send.
      throw new IllegalStateException(e);
    }
  }
}
