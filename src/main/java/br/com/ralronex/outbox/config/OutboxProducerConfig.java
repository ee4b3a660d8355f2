/*
 * Wires the producer side: a stateless repository and the SchedulerPublisher that polls it. The
 * publisher is given the EntityManagerFactory and a MessageSender that is injected, not declared
 * in this class. Scheduling is switched on here so that the publisher's polling can run on its
 * fixed delay.
 */
package br.com.ralronex.outbox.config;

import br.com.ralronex.outbox.domain.OutboxEventEntity;
import br.com.ralronex.outbox.publisher.MessageSender;
import br.com.ralronex.outbox.publisher.SchedulerPublisher;
import br.com.ralronex.outbox.repository.OutboxEventRepository;

import javax.persistence.EntityManagerFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Active only when producer.enabled is "true"; a missing property counts as disabled. The entity's
 * package is added to the auto-configuration packages, so JPA scans it beside the service's own.
 */
@Configuration
@ConditionalOnProperty(
  name = "ralronex.outbox-data-integration.producer.enabled", havingValue = "true")
@AutoConfigurationPackage(basePackageClasses = OutboxEventEntity.class)
@EnableScheduling
@Slf4j
public class OutboxProducerConfig {

  /**
   * The repository holds no state; it only builds queries on the EntityManager it is handed.
   */
  @Bean
  public OutboxEventRepository outboxEventRepository() {
    return new OutboxEventRepository();
  }

  /**
   * The publisher checks the Hibernate dialect in afterPropertiesSet, as SchedulerPublisherTest
   * shows, so a PostgreSQL dialect older than 9.5 fails startup here.
   */
  @Bean
  public SchedulerPublisher schedulerPublisher(OutboxEventRepository outboxEventRepository,
                                               EntityManagerFactory entityManagerFactory, MessageSender messageSender) {
    log.info("Configurando o publisher do outbox ...");
    return new SchedulerPublisher(outboxEventRepository, entityManagerFactory, messageSender);
  }
}
