/*
 * Stand-in for the printer (the host platform): its job engine. A copy, print, scan or fax job of
 * some pages goes on the queue as a graph of one joblet node, with its joblet manager and the
 * joblet of the job's kind; the manager goes in progress, the job asks for its pages as the device
 * does (a quota context of the current quota context provider for the user and the job type, a
 * session, its items of interest, an allocation by request for the job's countable item, the pages
 * requested as one group, those allowed confirmed, the session closed), then the joblet counts
 * what it did and is done.
 */
package biz.brarorex.stubs.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.xoaframework.dci.accountingbasics.CountableItem;
import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;
import net.xoaframework.dci.attributebasics.AttributeChangeEv;
import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.events.ObservationInfo;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.dci.fax.FaxSendCountImagesSent;
import net.xoaframework.dci.fax.FaxSendCountImagesSentCapability;
import net.xoaframework.dci.fax.faxsending.FaxSendJoblet;
import net.xoaframework.dci.jobs.active.Job;
import net.xoaframework.dci.jobs.active.JobletManager;
import net.xoaframework.dci.jobs.active.JobletManagerStateChangeEv;
import net.xoaframework.dci.jobs.active.JobletStateChangeEv;
import net.xoaframework.dci.jobs.active.NodeManager;
import net.xoaframework.dci.jobs.active.NodeManagers;
import net.xoaframework.dci.jobs.attributes.JobletAttribute;
import net.xoaframework.dci.jobs.graph.JobGraph;
import net.xoaframework.dci.jobs.graph.JobGraphNode;
import net.xoaframework.dci.jobs.graph.JobGraphNodes;
import net.xoaframework.dci.jobs.graph.JobletNode;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationByRequest;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationResult;
import net.xoaframework.dci.jobs.quotas.QuotaRequestCounts;
import net.xoaframework.dci.jobs.quotas.QuotaRequestResults;
import net.xoaframework.dci.jobs.quotas.QuotaSession;
import net.xoaframework.dci.jobs.state.JobletDoneState;
import net.xoaframework.dci.jobs.state.JobletManagerInProgressState;
import net.xoaframework.dci.print.PrintCountImpressionsPrinted;
import net.xoaframework.dci.print.PrintCountImpressionsPrintedCapability;
import net.xoaframework.dci.print.printing.PrintJoblet;
import net.xoaframework.dci.scan.scanning.ScanJoblet;
import net.xoaframework.documentcreation.composing.ComposeJoblet;
import net.xoaframework.documentcreation.storing.StoreCountImpressionsStored;
import net.xoaframework.documentcreation.storing.StoreCountImpressionsStoredCapability;
import net.xoaframework.ext.composer.CommonComposerAttribute;
import net.xoaframework.mfptypes.PaperSize;
import net.xoaframework.mfptypes.SimplePlex;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristic;
import net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicValues;
import net.xoaframework.mfptypes.media.MediaBaseCharacteristic;
import net.xoaframework.quotas.QuotaContextProvider;
import net.xoaframework.quotas.QuotaJobType;
import net.xoaframework.types.ComponentDef;
import net.xoaframework.types.CommonFailureEx;
import net.xoaframework.types.UniversalDimensions;
import net.xoaframework.types.UniversalSizeValue;
import net.xoaframework.types.support.ValueMap;
import net.xoaframework.types.support.ValueTag;

import org.json.JSONObject;
import org.springframework.security.Authentication;

public class Jobs {

	private final Platform _platform;
	private final Consumer<Job> _queue;

	/** The jobs of the device, put on its queue by queue. */
	public Jobs(Platform platform, Consumer<Job> queue) {
		_platform = platform;
		_queue = queue;
	}

	/**
	 * Runs a job of the user, of the kind (copy, print, scan or fax) and the pages; copies and
	 * prints are on paper of width x height mm, one or both sides, in colour or grey. Replies with
	 * the pages allowed and the alerts the panel showed meanwhile.
	 */
	public JSONObject run(Authentication user, String kind, int pages, int widthMM, int heightMM, boolean duplex, boolean colour) throws CommonFailureEx {
		int shownBefore = shown().size();
		boolean printed = kind.equals("copy") || kind.equals("print");
		Joblet joblet = kind.equals("copy") ? new Printing() : kind.equals("print") ? new Composing()
				: kind.equals("scan") ? new Scanning() : new FaxSending();
		ValueMap characteristics = new ValueMap();
		if (printed) {
			characteristics.put(MediaBaseCharacteristic.MEDIA_SIZE_CHAR, new PaperSize(new UniversalDimensions(
					new UniversalSizeValue(widthMM * 1000), new UniversalSizeValue(heightMM * 1000))));
			characteristics.put(ImageAccountingCharacteristic.IMAGE_PLEX_USED_CHAR, duplex ? SimplePlex.SP_DUPLEX : SimplePlex.SP_SIMPLEX);
		}
		characteristics.put(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR, colour);
		Manager manager = new Manager(joblet);
		QueuedJob job = new QueuedJob(new JobletNode(characteristics), manager);
		_queue.accept(job);
		manager.fire(new JobletManagerStateChangeEv(manager, new JobletManagerInProgressState()));

		QuotaJobType type = kind.equals("copy") ? QuotaJobType.QJT_COPY : kind.equals("print") ? QuotaJobType.QJT_PRINT
				: kind.equals("scan") ? QuotaJobType.QJT_SEND_EMAIL : QuotaJobType.QJT_FAX_IMAGE_SEND;
		String providerName = _platform.state().optString("quotaContextProvider");
		QuotaContextProvider provider = _platform.named(QuotaContextProvider.class, providerName, QuotaContextProvider::getProviderName);
		QuotaSession session = provider.getQuotaContext(user, type).connect();
		int allowed = 0;
		try {
			// the job's countable item, of a kind the session is interested in
			CountableItem demand = null;
			for (CountableItemCapabilityBase capability : session.itemsOfInterest().capability.allowedValues) {
				if (printed && capability instanceof PrintCountImpressionsPrintedCapability) {
					demand = new PrintCountImpressionsPrinted(new ImageOnMediaAccountingCharacteristicValues(characteristics));
				} else if (kind.equals("scan") && capability instanceof StoreCountImpressionsStoredCapability) {
					demand = new StoreCountImpressionsStored();
				} else if (kind.equals("fax") && capability instanceof FaxSendCountImagesSentCapability) {
					demand = new FaxSendCountImagesSent();
				}
			}
			QuotaAllocationByRequest allocation = demand == null ? null : session.allocateByRequest(demand);
			if (allocation != null) {
				QuotaRequestResults results = allocation.request(new QuotaRequestCounts(Collections.singletonList(pages)));
				allowed = QuotaAllocationResult.QAR_DENIED.equals(results.result) ? 0 : results.unitsAllowed;
				allocation.confirm(allowed);
			}
		} finally {
			session.disconnect();
		}

		if (joblet instanceof Printing) {
			joblet.change(JobletAttribute.JOBLET_COUNTS_ATTR, allowed);
		} else if (joblet instanceof Composing) {
			joblet.change(CommonComposerAttribute.TOTAL_IMAGES_CONSUMED_ATTR, allowed);
		}
		joblet.fire(new JobletStateChangeEv(joblet, new JobletDoneState()));

		List<Object> alerts = new ArrayList<Object>();
		for (Object line : shown().subList(shownBefore, shown().size())) {
			if (line.toString().startsWith("alert ")) {
				alerts.add(line.toString().substring("alert ".length()));
			}
		}
		return new JSONObject().put("allowed", allowed).put("alerts", alerts);
	}

	/** What the panel was told so far. */
	private List<Object> shown() {
		return _platform.state().getJSONArray("shown").toList();
	}

	/** A part of a job that tells its observers of its events. */
	static class Subject implements Observable {
		private final List<Observer> _observers = new CopyOnWriteArrayList<Observer>();

		@Override
		public void observe(ObservationInfo client) {
			_observers.add(client.client);
		}

		@Override
		public void stopObserving(Observer client) {
			_observers.remove(client);
		}

		@Override
		public void sendDiagnosticEvent(Observer client, String clientData) {
			// no diagnostics to send
		}

		void fire(Event event) {
			for (Observer observer : _observers) {
				observer.eventOccurred(this, event);
			}
		}
	}

	/** A joblet, with its attributes. */
	static class Joblet extends Subject {
		private final ValueMap _attributes = new ValueMap();

		public ValueMap objAttributes() {
			return _attributes;
		}

		<V> void change(ValueTag<?, V> tag, V value) {
			_attributes.put(tag, value);
			ValueMap changed = new ValueMap();
			changed.put(tag, value);
			fire(new AttributeChangeEv(this, changed));
		}
	}

	static class Printing extends Joblet implements PrintJoblet {
	}

	static class Composing extends Joblet implements ComposeJoblet {
	}

	static class Scanning extends Joblet implements ScanJoblet {
	}

	static class FaxSending extends Joblet implements FaxSendJoblet {
	}

	/** The manager of the job's joblet node; its active element is the joblet. */
	static class Manager extends Subject implements JobletManager {
		private final Joblet _joblet;

		Manager(Joblet joblet) {
			_joblet = joblet;
		}

		@Override
		public Object activeElement() {
			return _joblet;
		}

		@Override
		public ComponentDef implementation() {
			return null;
		}

		@Override
		public String debugDesc() {
			return "joblet manager of " + _joblet.getClass().getSimpleName();
		}
	}

	static class QueuedJob extends Subject implements Job {
		private final JobGraph _graph;
		private final NodeManagers _managers;

		QueuedJob(JobletNode node, Manager manager) {
			_graph = new JobGraph(new JobGraphNodes(Collections.<JobGraphNode> singletonList(node)));
			_managers = new NodeManagers(Collections.<NodeManager> singletonList(manager));
		}

		@Override
		public JobGraph currentGraph() {
			return _graph;
		}

		@Override
		public NodeManagers nodeManagers() {
			return _managers;
		}
	}
}
