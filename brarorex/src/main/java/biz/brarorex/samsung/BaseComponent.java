/*
 * Provides a shared base for framework components. Each instance gets one ObjectIdentity at
 * construction, and identity() and debugDesc() both reuse it. The observation methods only log a
 * warning and keep no list of observers, so nothing registered here is ever called back.
 * lifecycleState() always reports LS_CREATED, and implementation() builds a new ComponentDef on
 * every call with a fixed component name and null attributes.
 */
package biz.brarorex.samsung;

import java.util.Map;

import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.events.ObservationInfo;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.dci.lifecycle.LifecycleObject;
import net.xoaframework.dci.lifecycle.LifecycleState;
import net.xoaframework.types.CommonFailureEx;
import net.xoaframework.types.ComponentDef;
import net.xoaframework.types.InterfaceBase;
import net.xoaframework.types.ObjectIdentity;

import org.apache.log4j.Logger;

abstract class BaseComponent implements InterfaceBase, LifecycleObject, Observable {

	private static final Logger logger = Logger.getLogger(BaseComponent.class);
	private final ObjectIdentity identity = ObjectIdentity.createNewObjectIdentity();
	
	public BaseComponent() {
	}

	/**
	 * None of the three observer callbacks throws; each one logs at warn level, so unexpected
	 * calls from the framework show up in the log.
	 */
	@Override
	public void stopObserving(Observer client) throws CommonFailureEx {
		logger.warn("stopObserving: client=" + client);
	}

	@Override
	public void sendDiagnosticEvent(Observer client, String clientData) throws CommonFailureEx {
		logger.warn("sendDiagnosticEvent: client=" + client + ",clientData=" + clientData);
	}

	@Override
	public void observe(ObservationInfo client) throws CommonFailureEx {
		logger.warn("observe: client=" + client);
	}

	@Override
	public ComponentDef implementation() {
		return new ComponentDef() {

			@Override
			public String getComponentName() {
				return "PaperCut";
			}

			@Override
			public Map<String, String> getComponentAttributes() {
				return null;
			}
		};
	}

	@Override
	public String debugDesc() {
		// Example output is the simple class name of the concrete subclass, then "@", then the
		// identity, so two instances of one subclass are told apart only by identity.
		return this.getClass().getSimpleName() + "@" + identity();
	}

	@Override
	public LifecycleState lifecycleState() {
		return LifecycleState.LS_CREATED;
	}

	@Override
	public ObjectIdentity identity() {
		return identity;
	}
}
