// Stand-in for the core library's RabbitAuditSnapshotResolver: this project calls none of its members.
package br.com.ralronex.core.audit;

public interface RabbitAuditSnapshotResolver {
}
