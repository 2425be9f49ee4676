/*
 * Builds the file, mail, website, clipboard and media docks from one AticBasicImpl and adds each
 * dock's graph to the shared dataset under the server address plus a per-dock suffix. Accessors
 * hand out the docks, while calendars throws instead of returning one. toObject resolves a URI by
 * asking the docks in a fixed order.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.CalendarDock;
import de.dfki.sds.atic.api.ClipboardDock;
import de.dfki.sds.atic.api.Dock;
import de.dfki.sds.atic.api.FileDock;
import de.dfki.sds.atic.api.MailDock;
import de.dfki.sds.atic.api.MediaDock;
import de.dfki.sds.atic.api.NativeEntity;
import de.dfki.sds.atic.api.NativeMetadataStore;
import de.dfki.sds.atic.api.WebsiteDock;

import java.util.Arrays;
import java.util.List;

public class NativeMetadataStoreImpl implements NativeMetadataStore {

	private MailDock mailDock;
	private FileDock fileDock;
	private WebsiteDock websiteDock;
	private ClipboardDock clipboardDock;
	private MediaDock mediaDock;

	public NativeMetadataStoreImpl(AticBasicImpl atic) {
		fileDock = new FileDockImpl(atic);
		mailDock = new MailDockImpl(atic);
		websiteDock = new WebsiteDockImpl(atic);
		clipboardDock = new ClipboardDockImpl(atic);
		mediaDock = new MediaDockImpl(atic);
		// The suffixes here match the names each dock uses for its own model, e.g. "/mail" for
		// MailDockImpl.
		atic.dataset.addNamedModel(atic.getSettings().getServerAddress() + "/file", fileDock.asVirtualKnowledgeGraph());
		atic.dataset.addNamedModel(atic.getSettings().getServerAddress() + "/mail", mailDock.asVirtualKnowledgeGraph());
		atic.dataset.addNamedModel(atic.getSettings().getServerAddress() + "/website", websiteDock.asVirtualKnowledgeGraph());
		atic.dataset.addNamedModel(atic.getSettings().getServerAddress() + "/clipboard", clipboardDock.asVirtualKnowledgeGraph());
		atic.dataset.addNamedModel(atic.getSettings().getServerAddress() + "/media", mediaDock.asVirtualKnowledgeGraph());
	}

	@Override
	public FileDock files() {
		return fileDock;
	}

	public MailDock mails() {
		return mailDock;
	}

	@Override
	public WebsiteDock websites() {
		return websiteDock;
	}

	public CalendarDock calendars() {
		throw new UnsupportedOperationException("calendars is not implemented");
	}

	public ClipboardDock clipboard() {
		return clipboardDock;
	}

	public MediaDock media() {
		return mediaDock;
	}

	@Override
	public NativeEntity toObject(String uri) {
		// Order decides which dock answers first: files, mails, websites, clipboard, then media;
		// the first non-null entity is returned.
		List<Dock> docks = Arrays.asList(files(), mails(), websites(), clipboard(), media());
		for (Dock dock : docks) {
			try {
				NativeEntity ne = dock.toObject(uri);
				if(ne==null){
					continue;
				}
				return ne;
			} catch (Exception e) {
			}
		}
		return null;
	}

}
