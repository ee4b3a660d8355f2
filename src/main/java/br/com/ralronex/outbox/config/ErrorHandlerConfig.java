/*
 * Turns a listener failure into a message on the global error exchange. The text of the deepest
 * cause and the application name are written as headers onto the failed message's own properties,
 * and that same message is then sent. The template and the application name are fixed at
 * construction.
 */
package br.com.ralronex.outbox.config;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.api.RabbitListenerErrorHandler;
import org.springframework.amqp.rabbit.support.ListenerExecutionFailedException;
import org.springframework.core.NestedExceptionUtils;

/**
 * Republishes a message that a listener failed on to GLOBAL:ERROR, body and headers kept, and
 * returns null so that the failed message is acknowledged and not redelivered.
 */
@AllArgsConstructor
@Slf4j
public class ErrorHandlerConfig implements RabbitListenerErrorHandler {

  public static final String APPLICATION_HEADER = "x-application-name";

  public static final String ERROR_MESSAGE_HEADER = "x-exception-message";

  private final RabbitTemplate rabbitTemplate;

  private final String applicationName;

  @Override
  public Object handleError(Message amqpMessage, org.springframework.messaging.Message<?> message,
                            ListenerExecutionFailedException exception) {
    // The deepest cause is read so that the header holds the text of the error that actually broke
    // the listener, not that of the ListenerExecutionFailedException wrapping it. It is null when
    // that cause has no message.
    var errorMessage = NestedExceptionUtils.getMostSpecificCause(exception).getMessage();
    log.error("Falha ao processar a mensagem, enviando para {}: {}", OutboxConsumerErrorHooksConfiguration.GLOBAL_ERROR, errorMessage, exception);
    var properties = amqpMessage.getMessageProperties();
    properties.setHeader(APPLICATION_HEADER, applicationName);
    properties.setHeader(ERROR_MESSAGE_HEADER, errorMessage);
    // The headers were set on this message's own properties just above, so they travel with it.
    // The body goes out unchanged, with an empty routing key.
    rabbitTemplate.send(OutboxConsumerErrorHooksConfiguration.GLOBAL_ERROR, "", amqpMessage);
    return null;
  }
}
