// Stand-in for the multitenant library's exception for a module with no tenants configured.
package br.com.ralronex.multitenant.client;

public class TenantModuloNaoConfiguradoException extends RuntimeException {

  public TenantModuloNaoConfiguradoException(String message) {
    super(message);
  }
}
