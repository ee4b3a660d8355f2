package br.com.ralronex.outbox.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A row of the outbox table. The service inserts it; SchedulerPublisher sends it and sets sended.
 */
@Entity
@Table(name = "outbox_event")
@Data
public class OutboxEventEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "aggregate_type", nullable = false)
  private String aggregateType;

  @Column(nullable = false)
  private String action;

  private String key;

  @Column(columnDefinition = "text")
  private String payload;

  @Column(nullable = false)
  private boolean sended;
}
