package br.com.ralronex.outbox.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The message published for an outbox row and read back by the consumers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OutboxEvent {

  private Long id;

  private String key;

  private String aggregateType;

  private String action;

  private String payload;

  public static OutboxEvent ofRecord(OutboxEventEntity record) {
    return new OutboxEvent(record.getId(), record.getKey(), record.getAggregateType(), record.getAction(), record.getPayload());
  }
}
