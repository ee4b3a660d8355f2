package br.com.ralronex.outbox.repository;

import br.com.ralronex.outbox.domain.OutboxEventEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import org.hibernate.LockOptions;

public class OutboxEventRepository {

  /**
   * The unsent rows, oldest first, locked for update. Rows locked by another poller are skipped, so
   * two pollers never take the same row.
   */
  public List<OutboxEventEntity> findAllNotSended(EntityManager entityManager) {
    return entityManager
      .createQuery("select e from OutboxEventEntity e where e.sended = :sended order by e.id", OutboxEventEntity.class)
      .setParameter("sended", false)
      .setLockMode(LockModeType.PESSIMISTIC_WRITE)
      .setHint("javax.persistence.lock.timeout", LockOptions.SKIP_LOCKED)
      .getResultList();
  }
}
