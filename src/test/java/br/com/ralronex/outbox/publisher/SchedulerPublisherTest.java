/*
 * Tests SchedulerPublisher on its own, without Spring: how polling callbacks are keyed, and the
 * startup check of the Hibernate dialect, reached through a mocked EntityManagerFactory.
 */
package br.com.ralronex.outbox.publisher;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import javax.persistence.EntityManagerFactory;

import org.hibernate.dialect.PostgreSQL94Dialect;
import org.hibernate.dialect.PostgreSQL95Dialect;
import org.hibernate.internal.SessionFactoryImpl;
import org.junit.jupiter.api.Test;

class SchedulerPublisherTest {

  @Test
  void registerPollingKeysByTenant() {
    // Nulls are enough here because registerPolling uses only the tenants map.
    var publisher = new SchedulerPublisher(null, null, null);
    Runnable primeiro = () -> { };
    Runnable segundo = () -> { };
    publisher.registerPolling("t1", primeiro);
    publisher.registerPolling("t1", segundo);
    // With no tenant on the thread, each call gets a new key sem-tenant-N counting from 1, so the
    // same Runnable registered twice is kept twice. Under the explicit key t1, the second
    // registration replaced the first.
    publisher.registerPolling(primeiro);
    publisher.registerPolling(primeiro);
    // Tenant t2 on the thread becomes the key. It is reset in finally so that it cannot carry over
    // to other tests on this thread.
    TenantContextHolder.setTenant(new Tenant("t2", true));
    try {
      publisher.registerPolling(segundo);
    } finally {
      TenantContextHolder.resetTenant();
    }
    assertThat(publisher.tenants).containsOnly(entry("t1", segundo), entry("sem-tenant-1", primeiro),
      entry("sem-tenant-2", primeiro), entry("t2", segundo));
  }

  @Test
  void refusesPostgreSQLDialectsBefore95() {
    var entityManagerFactory = mock(EntityManagerFactory.class);
    // Deep stubs let the chain getJdbcServices().getDialect() be stubbed in a single call.
    var sessionFactory = mock(SessionFactoryImpl.class, RETURNS_DEEP_STUBS);
    when(entityManagerFactory.unwrap(SessionFactoryImpl.class)).thenReturn(sessionFactory);
    var publisher = new SchedulerPublisher(null, entityManagerFactory, null);

    // A 9.4 dialect fails with this message and a 9.5 one passes; 9.5 is the PostgreSQL release
    // that added SKIP LOCKED, which the repository's query uses.
    when(sessionFactory.getJdbcServices().getDialect()).thenReturn(new PostgreSQL94Dialect());
    assertThatCode(publisher::afterPropertiesSet).hasMessage("You should use PostgreSQL95Dialect");
    when(sessionFactory.getJdbcServices().getDialect()).thenReturn(new PostgreSQL95Dialect());
    assertThatCode(publisher::afterPropertiesSet).doesNotThrowAnyException();
  }
}
