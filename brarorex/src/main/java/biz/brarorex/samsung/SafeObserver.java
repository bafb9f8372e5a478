/*
 * Passes framework callbacks to subclasses only when they come from the one Observable given at
 * construction. eventOccurred rejects a null or different source, and any event whose own source
 * differs. It then hands the event to safeEventOccurred inside a catch-all. disconnected applies
 * the same source check before calling safeDisconnected, which does nothing unless overridden.
 * Every log line is prefixed with debugDesc, which uses the observed object's debugDesc when it is
 * an InterfaceBase and its toString otherwise.
 */
package biz.brarorex.samsung;

import java.util.HashMap;
import java.util.Map;

import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.types.ComponentDef;
import net.xoaframework.types.InterfaceBase;

import org.apache.log4j.Logger;

abstract class SafeObserver implements Observer {

	private static final Logger logger = Logger.getLogger(SafeObserver.class);
	private final Observable _observable;

	SafeObserver(Observable observable) {
		this._observable = observable;
	}

	private void error(Object message) {
		logger.error("[" + debugDesc() + "] " + message);
	}

	private void error(Object message, Throwable t) {
		logger.error("[" + debugDesc() + "] " + message, t);
	}

	private void debug(Object message) {
		logger.debug("[" + debugDesc() + "] " + message);
	}

	/**
	 * Called when an event occurs.
	 * 
	 * @param event The event that occurred.
	 */
	abstract void safeEventOccurred(Event event) throws Exception;

	@Override
	public final void eventOccurred(final Observable source, final Event event) {
		debug("event: " + event);
		// make sure we handle any exceptions that occur
		try {

			// sanity check that the event came from the correct source
			if ((source == null) || (!source.equals(_observable))) {
				error("-- invalid source: " + source);
				return;
			}

			if ((event == null) || (event.source == null) || (!event.source.equals(_observable))) {
				error("-- invalid event");
				return;
			}
			safeEventOccurred(event);

		} catch (Throwable e) {
			// Because Throwable is caught here, no exception or error from the checks or from
			// safeEventOccurred reaches the event source; it is logged with its stack trace
			// instead.
			error(e, e);
		}
	}

	@Override
	public final String debugDesc() {
		return "observing: " + ((this._observable instanceof InterfaceBase) ? ((InterfaceBase)this._observable).debugDesc() : this._observable.toString());
	}

	@Override
	public final ComponentDef implementation() {
		debug("implementation()");
		return new ComponentDef() {

			@Override
			public String getComponentName() {
				return "PaperCut Job Tracker";
			}

			@Override
			public Map<String, String> getComponentAttributes() {
				debug("getComponentAttributes");
				// A new map is built on every call, filled by an instance initializer in an
				// anonymous HashMap subclass.
				return new HashMap<String, String>(3) {

					{
						put("Bundle-Name", "PaperCut MF");
						put("Bundle-SymbolicName", "biz.brarorex.samsung");
						put("Bundle-Version", "1.0.0");
					}
				};
			}
		};
	}

	void safeDisconnected() {
	}

	@Override
	public final void disconnected(Observable source) {
		debug("disconnected");
		// sanity check that the event came from the correct source
		if ((source == null) || (!source.equals(_observable))) {
			error("-- invalid source: " + source);
			return;
		}
		// Unlike eventOccurred, this path has no try block, so an exception thrown by
		// safeDisconnected propagates to the caller.
		safeDisconnected();
	}
}
