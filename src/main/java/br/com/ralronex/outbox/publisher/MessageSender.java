/*
 * Sends one outbox event; a throw from it leaves the batch's rows unsent.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxEvent;

public interface MessageSender {

  void send(OutboxEvent event);
}
