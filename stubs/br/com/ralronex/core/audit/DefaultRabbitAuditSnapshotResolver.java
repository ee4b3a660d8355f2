// Stand-in for the core library's default resolver: it only keeps the environment it is built with.
package br.com.ralronex.core.audit;

import lombok.AllArgsConstructor;

import org.springframework.core.env.Environment;

@AllArgsConstructor
public class DefaultRabbitAuditSnapshotResolver implements RabbitAuditSnapshotResolver {

  private final Environment environment;
}
