/*
 * Exercises the tenant hook against a client that knows one active and one inactive tenant, and
 * reads the thread's tenant from TenantContextHolder. That holder is reset after each test, so no
 * tenant carries over between them.
 */
package br.com.ralronex.outbox.hook;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.domain.OutboxEvent;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TenantBeforeProcessHookTest {

  private final TenantBeforeProcessHook hook =
    new TenantBeforeProcessHook(new TenantClient(new Tenant("ativo", true), new Tenant("inativo", false)));

  private static OutboxEvent eventOf(String key) {
    return new OutboxEvent(1L, key, "pedido", "criado", "{}");
  }

  @AfterEach
  void resetTenant() {
    TenantContextHolder.resetTenant();
  }

  @Test
  void tenantComesFromHeaderElseFromKey() {
    // The X-APP-Tenant-ID header takes precedence over the event key, and an accepted tenant is
    // set on the current thread.
    assertThat(hook.process(eventOf("inativo"), Map.of("X-APP-Tenant-ID", "ativo"))).isTrue();
    assertThat(TenantContextHolder.getTenantId()).contains("ativo");
    assertThat(hook.process(eventOf("ativo"), Map.of("X-APP-Tenant-ID", "inativo"))).isFalse();
    // With no header, the key is used.
    assertThat(hook.process(eventOf("ativo"), Map.of())).isTrue();
  }

  @Test
  void rejectedEventLeavesNoTenant() {
    // A tenant left on the thread from earlier is cleared when an event is rejected.
    TenantContextHolder.setTenant(new Tenant("anterior", true));
    assertThat(hook.process(eventOf("inativo"), Map.of())).isFalse();
    assertThat(TenantContextHolder.getTenantId()).isEmpty();
    assertThat(hook.process(eventOf("desconhecido"), Map.of())).isFalse();
    // An unknown key is rejected. So is any event when the client knows no tenants, since its
    // lookup then throws and the hook answers false.
    assertThat(new TenantBeforeProcessHook(new TenantClient()).process(eventOf("ativo"), Map.of())).isFalse();
  }
}
