// Stand-in for the multitenant library's Tenant: only the members that this project calls.
package br.com.ralronex.multitenant.domain;

import lombok.Value;

@Value
public class Tenant {

  String id;

  boolean ativo;
}
