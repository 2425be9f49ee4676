/*
 * Builds and holds the basic Atic: a general in-memory dataset that exposes two named models, core
 * and ontology, taken from a TDB2 dataset in the storage folder, plus the stores and services
 * built around it. The constructor creates everything in a fixed order. Each later store receives
 * this object before construction ends, so if a store calls an accessor during its own setup, the
 * accessor returns null for any field assigned after that store. The core model gets a history
 * listener, and close shuts both datasets.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.AticServices;
import de.dfki.sds.atic.api.AticSettings;
import de.dfki.sds.atic.api.CSpaceStore;
import de.dfki.sds.atic.api.ChatStore;
import de.dfki.sds.atic.api.EventStreamStore;
import de.dfki.sds.atic.api.NativeMetadataStore;
import de.dfki.sds.atic.api.NoteStore;
import de.dfki.sds.atic.api.UserAccessManagement;
import de.dfki.sds.atic.jenatic.AticDataset;
import de.dfki.sds.atic.jenatic.AticDatasetWrapper;
import de.dfki.sds.atic.jenatic.AticModel;
import de.dfki.sds.atic.jenatic.AticModelWrapper;

import java.io.File;

import org.apache.jena.query.Dataset;
import org.apache.jena.query.DatasetFactory;
import org.apache.jena.tdb2.TDB2Factory;

public class AticBasicImpl implements Atic {

    private AticSettings settings;
    Dataset dataset;
    private String coreKgUri;
    private String ontologyUri;
    private File dailyFolder;
    private EventStreamStore eventStreamStore;
    /**
     * TDB2 dataset in the "dataset" subfolder of the storage folder; it holds the triples of both
     * named models.
     */
    Dataset tdbDataset;
    private NativeMetadataStoreImpl nms;
    private AticModel coreKG;
    private AticModel ontologyModel;
    private CSpaceStore cspaceStore;
    private AticServices aticServices;
    private NoteStore noteStore;
    private ChatStore chatStore;

    AticBasicImpl(AticSettings settings) {
        this.settings = settings;
        // The general dataset is filled only with the two TDB2 named models added below, so work
        // done through it reaches the persisted graphs.
        this.dataset = DatasetFactory.createGeneral();

        File datasetFolder = new File(settings.getStorageFolder(), "dataset");
        this.tdbDataset = TDB2Factory.connectDataset(datasetFolder.getAbsolutePath());
        this.coreKgUri = settings.getServerAddress() + "/core";
        this.dataset.addNamedModel(coreKgUri, tdbDataset.getNamedModel(coreKgUri));

        this.ontologyUri = settings.getServerAddress() + "/ontology";
        this.dataset.addNamedModel(ontologyUri, tdbDataset.getNamedModel(ontologyUri));

        this.dailyFolder = new File(settings.getStorageFolder(), "daily");
        this.eventStreamStore = new EventStreamStoreBasicImpl(this, dailyFolder);

        this.nms = new NativeMetadataStoreImpl(this);
        this.coreKG = new AticModelWrapper(dataset.getNamedModel(coreKgUri));
        this.ontologyModel = new AticModelWrapper(dataset.getNamedModel(ontologyUri));

        File historyFile = new File(settings.getStorageFolder(), "history.csv.gz");
        // Only the core model gets the history listener, which is given history.csv.gz in the
        // storage folder.
        coreKG.register(new HistoryListener(historyFile));

        this.cspaceStore = new CSpaceStoreImpl(this);

        this.aticServices = new AticServicesImpl(this);

        noteStore = new NoteStoreImpl(this);

        chatStore = new ChatStoreImpl(this);
    }

    @Override
    public AticModel coreKG() {
        return coreKG;
    }

    public AticModel ontology() {
        return ontologyModel;
    }

    @Override
    public final NativeMetadataStore nativeMetadataStore() {
        return this.nms;
    }

    public EventStreamStore eventStreamStore() {
        return eventStreamStore;
    }

    @Override
    public CSpaceStore cspaceStore() {
        return cspaceStore;
    }

    @Override
    public NoteStore noteStore() {
        return noteStore;
    }

    public ChatStore chatStore() {
        return chatStore;
    }

    public UserAccessManagement userAccessManagement() {
        throw new RuntimeException("not implemented yet");
    }

    @Override
    public AticDataset asDataset() {
        // A new wrapper around the same dataset is made on each call.
        return new AticDatasetWrapper(dataset);
    }

    @Override
    public AticSettings getSettings() {
        return settings;
    }

    public void close() {
        tdbDataset.close();
        tdbDataset = null;
        dataset.close();
        dataset = null;
    }

    @Override
    public AticServices services() {
        return aticServices;
    }
}
