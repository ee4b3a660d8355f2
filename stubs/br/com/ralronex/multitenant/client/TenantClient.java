// Stand-in for the multitenant library's client of the tenant registry: it knows only the tenants
// it is built with.
package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TenantClient {

  private final Map<String, Tenant> tenants;

  public TenantClient(Tenant... tenants) {
    this.tenants = Stream.of(tenants).collect(Collectors.toMap(Tenant::getId, Function.identity()));
  }

  public Optional<Tenant> getTenant(String id) {
    if (tenants.isEmpty()) {
      throw new TenantModuloNaoConfiguradoException("módulo de tenants não configurado");
    }
    return Optional.ofNullable(tenants.get(id));
  }
}
