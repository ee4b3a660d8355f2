/*
 * Resolves the tenant for each incoming outbox event before it is processed, and returns false to
 * make the caller skip the event. The tenant id is taken from the X-APP-Tenant-ID header and falls
 * back to the event key. Only an existing, active tenant is placed into the tenant and header
 * context holders.
 */
package br.com.ralronex.outbox.hook;

import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.client.TenantModuloNaoConfiguradoException;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.domain.OutboxEvent;

import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public class TenantBeforeProcessHook implements OutBoxBeforeProcessHook {

  private final TenantClient tenantClient;

  @Override
  public boolean process(OutboxEvent event, Map<String, Object> headers) {
    // The reset runs first so a tenant left on this thread by an earlier message cannot carry
    // over. This matters most when the method returns false.
    TenantContextHolder.resetTenant();
    // For example, a header value of 42 yields "42", while a missing or null header yields
    // event.getKey().
    var tenantId = Optional.ofNullable(headers.get("X-APP-Tenant-ID"))
                            .map(Object::toString)
                            .orElseGet(event::getKey);
    log.debug("Recebendo mensagem para o tenant [{}]", tenantId);

    Optional<Tenant> tenant;
    try {
      tenant = tenantClient.getTenant(tenantId);
    } catch (TenantModuloNaoConfiguradoException e) {
      log.warn("A mensagem do tenant [{}] será ignorada: {} (evento id [{}] {} {})", tenantId, e.getMessage(), event.getId(), event.getAggregateType(), event.getAction());
      return false;
    }

    if (tenant.isEmpty()) {
      log.warn("Tenant com id [{}] não foi encontrado", tenantId);
      return false;
    }

    var tenantValue = tenant.get();
    if (!tenantValue.isAtivo()) {
      log.warn("Tenant com id [{}] não está ativo. A mensagem será ignorada", tenantId);
      return false;
    }

    // The forwarded-host header is set to the tenant id, and it is set only once the tenant is
    // known to exist and be active.
    HeaderContextHolder.addHeader("X-FORWARDED-HOST", tenantValue.getId());
    TenantContextHolder.setTenant(tenantValue);
    log.debug("O tenant [{}] foi resolvido com sucesso", tenantId);
    return true;
  }
}
