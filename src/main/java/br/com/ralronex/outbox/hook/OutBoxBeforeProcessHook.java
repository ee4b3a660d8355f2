package br.com.ralronex.outbox.hook;

import br.com.ralronex.outbox.domain.OutboxEvent;

import java.util.Map;

/**
 * Asked by a listener before it processes an event; false means that the message is not processed.
 */
public interface OutBoxBeforeProcessHook {

  boolean process(OutboxEvent event, Map<String, Object> headers);
}
