/*
 * Stand-in for the printer platform's API: the kinds of ID reader events and of the data they
 * carry. An event is posted on topic "system/idreader/IdReaderEvent/<event type>" with the
 * properties "idReaderDataType" and "idReaderData".
 */
package net.xoaframework.idreader.event;

public final class IdReaderEvent {

	public enum IdReaderEventType {
		IdReaderDataReceiveEv
	}

	public enum IdReaderDataType {
		String, ByteArray
	}

	private IdReaderEvent() {
	}
}
