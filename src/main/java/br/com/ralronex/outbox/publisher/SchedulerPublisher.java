/*
 * Publishes pending outbox records on the producer side, once for each registered tenant. Callers
 * register a Runnable under a tenant key. Each scheduled run submits one task per Runnable to a
 * new thread pool sized to the CPU count. Each task runs its Runnable, then loads the unsent
 * records in its own transaction, sends each one, marks it as sent and merges it. At startup the
 * bean refuses PostgreSQL dialects older than PostgreSQL95Dialect.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.repository.OutboxEventRepository;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.dialect.PostgreSQL95Dialect;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@AllArgsConstructor
public class SchedulerPublisher implements InitializingBean {

  private final OutboxEventRepository outboxEventRepository;

  private final EntityManagerFactory entityManagerFactory;

  private final MessageSender messageSender;

  /**
   * Keyed by tenant id. Registering the same id again replaces the earlier Runnable, so each
   * tenant gets one task per run.
   */
  protected final ConcurrentMap<String, Runnable> tenants = new ConcurrentHashMap<>();

  /**
   * Gives every anonymous registration a distinct key ("sem-tenant-1", "sem-tenant-2", and so on),
   * so such registrations never overwrite one another.
   */
  private final AtomicLong registrosSemTenant = new AtomicLong();

  /**
   * Fixed delay: the next run starts the configured delay (30000 ms by default) after this one
   * returns. This method blocks until the pool drains, so runs never overlap.
   */
  @Scheduled(fixedDelayString = "${ralronex.outbox-data-integration.producer.polling.delay:30000}")
  public void tryingToSend() {
    log.debug("Executing outbox pooling for tenants...");
    // A new pool is created on every run and shut down before the method returns.
    final ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    for (var beforeStart : tenants.values()) {

      executorService.submit(() -> {
        try {
          // The Runnable runs on the worker thread itself, so any thread-local context it sets is
          // in effect for the query and sends that follow.
          beforeStart.run();
          log.debug(String.format("Executing pooling on thread %s...", Thread.currentThread().getName()));
          // If a send throws partway through, the transaction rolls back every sended flag in the
          // batch. Records already sent in that batch are then sent again on the next run.
          doInTransaction(entityManager -> {
            var records = outboxEventRepository.findAllNotSended(entityManager);
            for (var record : records) {
              messageSender.send(OutboxEvent.ofRecord(record));
              record.setSended(true);
              entityManager.merge(record);
            }
            return records;
          });
        }
        catch (Exception ex) {
          // Catching here logs each tenant's failure. The Future is discarded, so the error would
          // otherwise go unseen, and the other tenants' tasks continue.
          log.error("Falha na execução da task! " + ex.getMessage(), ex);
        }
      });
    }
    awaitTerminationAfterShutdown(executorService);
    log.debug("Finish outbox pooling for tenants.");
  }

  public void registerPolling(String tenantId, Runnable beforeStart) {
    tenants.put(tenantId, beforeStart);
  }

  @Deprecated
  public void registerPolling(Runnable beforeStart) {
    var chaveTenant = TenantContextHolder.getTenantId().orElseGet(() -> "sem-tenant-" + registrosSemTenant.incrementAndGet());
    registerPolling(chaveTenant, beforeStart);
  }


  /**
   * A new EntityManager is used per call. Any exception rolls the transaction back and is
   * rethrown, and the manager is closed in every case.
   */
  private <R> R doInTransaction(Function<EntityManager, R> command) {
    EntityManager em = entityManagerFactory.createEntityManager();
    try {

      em.getTransaction().begin();

      try {
        R value = command.apply(em);
        em.getTransaction().commit();
        return value;
      } catch (Exception e) {
        em.getTransaction().rollback();
        throw e;
      }
    } finally {
      em.close();
    }
  }

  /**
   * This waits up to 5 minutes, then interrupts the tasks and waits up to 5 minutes more. A single
   * polling run can therefore block for about 10 minutes.
   */
  private void awaitTerminationAfterShutdown(ExecutorService executorService) {
    executorService.shutdown();
    try {
      if (!executorService.awaitTermination(5, TimeUnit.MINUTES)) {
        log.warn("Executor service timeout occurred");
        executorService.shutdownNow();
        // Wait a while for tasks to respond to being cancelled
        if (!executorService.awaitTermination(5, TimeUnit.MINUTES))
          log.error("Executor did not terminate");
      }
    } catch (InterruptedException ex) {
      executorService.shutdownNow();
      // Preserve interrupt status
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    SessionFactoryImpl sessionFactoryImpl = entityManagerFactory.unwrap(SessionFactoryImpl.class);
    Dialect dialect = sessionFactoryImpl.getJdbcServices().getDialect();
    // PostgreSQL95Dialect and its subclasses descend from PostgreSQL81Dialect. This check rejects
    // the 8.1 through 9.4 dialects, accepts 9.5 and newer, and lets non-PostgreSQL dialects pass.
    if(dialect instanceof PostgreSQL81Dialect && !(dialect instanceof PostgreSQL95Dialect)){
      throw new IllegalStateException("You should use PostgreSQL95Dialect");
    }
  }

}
