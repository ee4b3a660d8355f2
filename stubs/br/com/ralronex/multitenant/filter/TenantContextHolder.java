// Stand-in for the multitenant library's TenantContextHolder: the tenant of the current thread.
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.Optional;

public final class TenantContextHolder {

  private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

  private TenantContextHolder() {
  }

  public static void setTenant(Tenant tenant) {
    TENANT.set(tenant);
  }

  public static void resetTenant() {
    TENANT.remove();
  }

  public static Optional<String> getTenantId() {
    return Optional.ofNullable(TENANT.get()).map(Tenant::getId);
  }
}
