/*
 * Loads only when the consumer flag is exactly "true", and then pulls in the error-hook
 * configuration with its before-process hook and global error topology.
 */
package br.com.ralronex.outbox.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnProperty(
  name = "ralronex.outbox-data-integration.consumer.enabled", havingValue = "true")
@Slf4j
@Import({OutboxConsumerErrorHooksConfiguration.class})
public class OutboxConsumerConfig {

}
