/*
 * Manages a tree of context spaces that live as RDF resources in the core knowledge graph, mixed
 * with real folders on disk. Graph spaces are linked through hasPart for children, contains for
 * native entities, isAbout for fragments and mergedWith for folders. browse rebuilds a CSpace from
 * those triples, or from the filesystem when the URI resolves to a folder, and adds one level of
 * children plus a ".." entry for the parent. Mutators change the graph inside transactions, and
 * addContains and removeContains also mirror entries as files under "cspaces" in the storage
 * folder. The root resource is created once in the constructor, and rename, remove and setFlavor
 * refuse to touch it.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.CSpace;
import de.dfki.sds.atic.api.CSpaceStore;
import de.dfki.sds.atic.api.CSpaceStoreOptions;
import de.dfki.sds.atic.api.FileEntity;
import de.dfki.sds.atic.api.NativeEntity;
import de.dfki.sds.atic.api.WebsiteEntity;
import de.dfki.sds.atic.jenatic.AticEntity;
import de.dfki.sds.atic.jenatic.Fragment;
import de.dfki.sds.atic.vocab.PKA;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.SKOS;
import org.json.JSONObject;

public class CSpaceStoreImpl implements CSpaceStore
{
	private Atic atic;
	/**
	 * The single root space, at the server address plus "/context/root"; isRoot compares URIs
	 * against it.
	 */
	private Resource root;
	/**
	 * Base directory under which toDirectory maps graph-only spaces to folders by their label
	 * path.
	 */
	private File cspacesFolder;

	public CSpaceStoreImpl(Atic atic)
	{
		this.atic = atic;
		this.cspacesFolder = new File(atic.getSettings().getStorageFolder(), "cspaces");
		cspacesFolder.mkdirs();

		initRoot();
	}

	private void initRoot()
	{
		// createResource only builds a handle; the contains check inside the transaction decides
		// whether triples are written, so restarting adds no second label or flavor to an existing
		// root.
		this.root = atic.coreKG().createResource(atic.getSettings().getServerAddress() + "/context/root");
		atic.coreKG().executeInTxn(() ->
		{
			if (atic.coreKG().contains(root, null, (RDFNode) null))
				return;

			//create root container if not exists
			atic.coreKG().add(root, RDF.type, PKA.CSpace);
			atic.coreKG().add(root, SKOS.prefLabel, "");
			atic.coreKG().add(root, PKA.flavor, PKA.Collection);
		});
	}

	/**
	 * Mints a random UUID URI and stores type, label, flavor and two xsd:dateTime timestamps in
	 * ISO local format. A missing created or lastSelected falls back to now. Used by addChild for
	 * children that have no URI yet.
	 */
	private Resource createCSpace(CSpace cspace)
	{
		Resource res = atic.coreKG().calculateInTxn(() ->
		{
			Resource res2 = atic.coreKG().createResource(atic.getSettings().getServerAddress() + "/context/" + UUID.randomUUID().toString());
			atic.coreKG().add(res2, RDF.type, PKA.CSpace);
			atic.coreKG().add(res2, SKOS.prefLabel, cspace.getLabel());
			atic.coreKG().add(res2, PKA.flavor, PKA.Collection);

			LocalDateTime created = cspace.getCreated() != null ? cspace.getCreated() : LocalDateTime.now();
			LocalDateTime lastSelected = cspace.getLastSelected() != null ? cspace.getLastSelected() : LocalDateTime.now();
			atic.coreKG().add(res2, DCTerms.created, atic.coreKG().createTypedLiteral(created.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), XSDDatatype.XSDdateTime));
			atic.coreKG().add(res2, PKA.lastSelected, atic.coreKG().createTypedLiteral(lastSelected.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), XSDDatatype.XSDdateTime));

			return res2;
		});
		return res;
	}

	@Override
	public CSpace getRoot(CSpaceStoreOptions options)
	{
		return browse(root.getURI(), options);
	}

	@Override
	public CSpace browse(String uri, CSpaceStoreOptions options)
	{
		return browse(uri, options, true);
	}

	/**
	 * With includeChildren false only the entry itself is built. Parent and child entries use
	 * false, so browsing stays one level deep and a child never browses its parent back in a loop.
	 */
	private CSpace browse(String uri, CSpaceStoreOptions options, boolean includeChildren)
	{
		NativeEntity folder = atic.nativeMetadataStore().files().toObject(uri);
		if (folder != null)
		{
			FileEntity fe = (FileEntity) folder;
			CSpace folderCSpace = new CSpace(fe.asFile().getName());
			folderCSpace.setURI(fe.getURI());
			folderCSpace.setFlavor(CSpace.Flavor.Collection);
			folderCSpace.setPath(fe.asFile().getAbsolutePath());
			folderCSpace.setNativeEntity(fe);

			String note = atic.noteStore().getNote(folderCSpace, folderCSpace);
			if (!note.isBlank())
				folderCSpace.setNote(note);

			if (includeChildren)
			{
				atic.coreKG().executeInTxn(() ->
				{
					FileEntity parentEntity = atic.nativeMetadataStore().files().getParent(fe);
					if (parentEntity != null)
					{
						// If a graph space is merged with the parent folder, ".." points to that
						// space rather than the raw folder, so going up returns to the graph
						// space.
						List<Resource> parents = atic.coreKG().listSubjectsWithProperty(PKA.mergedWith, parentEntity).toList();
						if (!parents.isEmpty())
						{
							CSpace parentCSpace = browse(parents.get(0).getURI(), options, false);
							parentCSpace.setLabel("..");
							// The ".." label and MAX timestamp mark the parent entry; MAX puts it
							// ahead of any sibling in the same group that has a timestamp, under
							// sortChildren's newest-first order.
							parentCSpace.setLastSelected(LocalDateTime.MAX);
							folderCSpace.getChildren().add(parentCSpace);
						}
						else
						{
							CSpace parentCSpace = browse(parentEntity.getURI(), options, false);
							parentCSpace.setLabel("..");
							parentCSpace.setLastSelected(LocalDateTime.MAX);
							folderCSpace.getChildren().add(parentCSpace);
						}
					}

					addChildren(folderCSpace, options);
				});
				sortChildren(folderCSpace);
			}
			return folderCSpace;
		}

		// URI not known as a file, so it must name a stored space: getRequiredProperty throws if
		// the label or flavor is missing.
		CSpace cspace = atic.coreKG().calculateInTxn(() ->
		{
			Resource res = atic.coreKG().createResource(uri);

			CSpace cs = new CSpace(atic.coreKG().getRequiredProperty(res, SKOS.prefLabel).getString());
			cs.setURI(uri);
			// The flavor enum constant is taken from the local name of the stored flavor resource,
			// so valueOf throws unless that name matches a constant.
			cs.setFlavor(CSpace.Flavor.valueOf(atic.coreKG().getRequiredProperty(res, PKA.flavor).getResource().getLocalName()));

			String note = atic.noteStore().getNote(cs, cs);
			if (!note.isBlank())
				cs.setNote(note);

			LinkedList<String> path = new LinkedList<>();
			path.add(cs.getLabel());

			Resource cur = res;
			List<Resource> parents = atic.coreKG().listSubjectsWithProperty(DCTerms.hasPart, cur).toList();

			List<RDFNode> lastSelectedList = atic.coreKG().listObjectsOfProperty(cs, PKA.lastSelected).toList();
			if (!lastSelectedList.isEmpty())
				cs.setLastSelected(LocalDateTime.parse(lastSelectedList.get(0).asLiteral().getString()));

			// Only the first hasPart parent is used, both for ".." and for the path walk below.
			if (!parents.isEmpty())
			{
				CSpace parentCSpace = browse(parents.get(0).getURI(), options, false);
				parentCSpace.setLabel("..");
				parentCSpace.setLastSelected(LocalDateTime.MAX);
				cs.getChildren().add(parentCSpace);
			}

			// Walks hasPart links up to the top, prepending each ancestor label and adding its
			// isAbout fragments as virtual, so topics are inherited. Example: root (label "") >
			// "Work" > "Project" gives ["", "Work", "Project"], which joins to "/Work/Project".
			while (!parents.isEmpty())
			{
				path.addFirst(atic.asDataset().getAticUnionModel().getRequiredProperty(parents.get(0), SKOS.prefLabel).getString());

				for (RDFNode isAbout : atic.coreKG().listObjectsOfProperty(parents.get(0), PKA.isAbout).toList())
				{
					Fragment fragment = atic.asDataset().getAticUnionModel().createFragment(isAbout.asResource().getURI());
					fragment.setVirtual(true);
					cs.getIsAbout().add(fragment);
				}

				cur = parents.get(0);
				parents = atic.coreKG().listSubjectsWithProperty(DCTerms.hasPart, cur).toList();
			}

			StringJoiner pathSJ = new StringJoiner("/");
			for (String segment : path)
				pathSJ.add(segment);

			// For the root alone the list is [""], which joins to "", so "/" is set instead.
			cs.setPath(pathSJ.toString().isEmpty() ? "/" : pathSJ.toString());

			if (includeChildren)
			{
				addChildren(cs, options);
				sortChildren(cs);
			}
			return cs;
		});
		return cspace;
	}

	/**
	 * Removes the old lastSelected before adding the new one, so the single value that browse
	 * reads stays current; the passed object is updated too.
	 */
	@Override
	public CSpaceStore select(CSpace cspace)
	{
		atic.asDataset().executeWrite(() ->
		{
			LocalDateTime lastSelected = LocalDateTime.now();
			atic.coreKG().removeAll(cspace, PKA.lastSelected, null);
			atic.coreKG().add(cspace, PKA.lastSelected, atic.coreKG().createTypedLiteral(lastSelected.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), XSDDatatype.XSDdateTime));

			cspace.setLastSelected(lastSelected);
		});
		return this;
	}

	/**
	 * Collects graph children (unexpanded), contained native entities, isAbout fragments and
	 * merged folders, then lists the folder contents of each merged folder and of the space's own
	 * folder. Stored contains are marked non-virtual; files found on disk are marked virtual,
	 * which tells linked entries apart from listed ones. Unresolvable URIs are logged and skipped.
	 */
	private void addChildren(CSpace cs, CSpaceStoreOptions options)
	{
		for (RDFNode child : atic.coreKG().listObjectsOfProperty(cs, DCTerms.hasPart).toList())
			cs.getChildren().add(browse(child.asResource().getURI(), options, false));

		for (RDFNode contains : atic.coreKG().listObjectsOfProperty(cs, PKA.contains).toList())
		{
			NativeEntity ne = atic.nativeMetadataStore().toObject(contains.asResource().getURI());

			if (ne != null)
			{
				if (ne instanceof FileEntity)
					((FileEntity) ne).setVirtual(false);

				cs.getContains().add(ne);
			}
			else
				System.out.println("WARN CSpaceStoreImpl.browse NativeEntity is null for " + contains.asResource().getURI());
		}

		for (RDFNode isAbout : atic.coreKG().listObjectsOfProperty(cs, PKA.isAbout).toList())
		{
			Fragment fragment = atic.asDataset().getAticUnionModel().createFragment(isAbout.asResource().getURI());
			cs.getIsAbout().add(fragment);
		}

		for (RDFNode mergedWith : atic.coreKG().listObjectsOfProperty(cs, PKA.mergedWith).toList())
		{
			NativeEntity ne = atic.nativeMetadataStore().toObject(mergedWith.asResource().getURI());

			if (ne != null)
				cs.getMergedWith().add(ne);
			else
				System.out.println("WARN CSpaceStoreImpl.browse NativeEntity is null for " + mergedWith.asResource().getURI());
		}

		// Reads the list filled by the loop above, so it must run after it.
		for (NativeEntity mergedWith : cs.getMergedWith())
		{
			if (mergedWith instanceof FileEntity)
				addFolderChildren(mergedWith, cs);
		}

		if (cs.hasNativeEntity())
			addFolderChildren(cs.getNativeEntity(), cs);
	}

	/**
	 * Non-hidden subfolders become Collection spaces, added first; non-hidden files then become
	 * virtual entries in contains. Both are sorted case-insensitively by name. listFiles returns
	 * null for a non-directory or on I/O error, and then nothing is added.
	 */
	private void addFolderChildren(NativeEntity mergedWith, CSpace parent)
	{
		FileEntity fe = (FileEntity) mergedWith;

		if (fe.isDirectory())
		{
			File file = fe.asFile();
			File[] listed = file.listFiles();
			if (listed == null)
				return;
			List<File> folderChildren = new ArrayList<>(Arrays.asList(listed));
			folderChildren.removeIf(c -> c.isHidden() || !c.isDirectory());
			folderChildren.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

			for (File childFolder : folderChildren)
			{
				FileEntity childEntity = new FileEntity();
				childEntity.setFile(childFolder);
				String childUri = atic.nativeMetadataStore().files().toURI(childEntity);
				childEntity.setURI(childUri);

				CSpace childCSpace = new CSpace(childFolder.getName());
				childCSpace.setURI(childUri);
				childCSpace.setFlavor(CSpace.Flavor.Collection);
				childCSpace.setParent(parent);
				childCSpace.setPath(childFolder.getAbsolutePath());
				childCSpace.setNativeEntity(childEntity);

				// isAbout links and notes are looked up by the folder's URI, so tags attached to a
				// plain folder show up here.
				for (RDFNode isAbout : atic.coreKG().listObjectsOfProperty(childCSpace, PKA.isAbout).toList())
				{
					Fragment fragment = atic.asDataset().getAticUnionModel().createFragment(isAbout.asResource().getURI());
					childCSpace.getIsAbout().add(fragment);
				}

				String note = atic.noteStore().getNote(childCSpace, childCSpace);
				if (!note.isBlank())
					childCSpace.setNote(note);

				parent.getChildren().add(childCSpace);
			}

			List<File> fileChildren = new ArrayList<>(Arrays.asList(listed));
			fileChildren.removeIf(c -> c.isHidden() || c.isDirectory());
			fileChildren.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

			for (File childFile : fileChildren)
			{
				FileEntity childEntity = new FileEntity();
				childEntity.setFile(childFile);
				String childUri = atic.nativeMetadataStore().files().toURI(childEntity);
				childEntity.setURI(childUri);
				childEntity.setVirtual(true);
				parent.getContains().add(childEntity);
			}
		}
	}

	/**
	 * Spaces without a native entity come before folder-backed ones, since false sorts before
	 * true. Within a group, the most recently selected comes first when both have timestamps;
	 * otherwise cmp stays 0 and the stable sort keeps insertion order. Example: graph spaces A
	 * selected yesterday and B today give B, A.
	 */
	private void sortChildren(CSpace cs)
	{
		cs.getChildren().sort((a, b) ->
		{
			int cmp = Boolean.compare(a.hasNativeEntity(), b.hasNativeEntity());
			if (cmp == 0 && a.getLastSelected() != null & b.getLastSelected() != null)
				cmp = b.getLastSelected().compareTo(a.getLastSelected());

			return cmp;
		});
	}

	@Override
	public NativeEntity toObject(String uri)
	{
		throw new UnsupportedOperationException("toObject is not implemented");
	}

	@Override
	public List<CSpace> lookup(String queryText, CSpaceStoreOptions options)
	{
		List<CSpace> result = new ArrayList<>();
		// Scans every CSpace for a case-insensitive substring match on its label; each hit is
		// fully browsed with its children.
		atic.coreKG().executeInTxn(() ->
		{
			String qt = queryText.toLowerCase();
			for (Resource cspace : atic.coreKG().listSubjectsWithProperty(RDF.type, PKA.CSpace).toList())
			{
				String prefLabel = atic.coreKG().getRequiredProperty(cspace, SKOS.prefLabel).getString();
				if (prefLabel.toLowerCase().contains(qt))
				{
					result.add(browse(cspace.getURI(), options));
				}
			}
		});

		return result;
	}

	@Override
	public CSpaceStore rename(CSpace cspace, String label)
	{
		if (isRoot(cspace))
			return this;

		atic.coreKG().executeInTxn(() ->
		{
			atic.coreKG().removeAll(cspace, SKOS.prefLabel, (RDFNode) null);
			atic.coreKG().add(cspace, SKOS.prefLabel, label);
			cspace.setLabel(label);
		});
		return this;
	}

	@Override
	public CSpaceStore remove(CSpace cspace)
	{
		if (isRoot(cspace))
			return this;

		atic.coreKG().executeInTxn(() ->
		{
			// Drops every triple with the space as subject or object, which unlinks it from its
			// parent. Child spaces keep their own triples and are left in place.
			atic.coreKG().removeAll(cspace, null, (RDFNode) null);
			atic.coreKG().removeAll(null, null, cspace);
		});
		return this;
	}

	@Override
	public CSpaceStore setFlavor(CSpace cspace, CSpace.Flavor flavor)
	{
		if (isRoot(cspace))
			return this;

		atic.coreKG().executeInTxn(() ->
		{
			Resource fl = null;
			// Maps the enum to its vocabulary resource; any other constant leaves fl null.
			switch (flavor)
			{
				case Collection:
					fl = PKA.Collection;
					break;
				case Event:
					fl = PKA.Event;
					break;
				case Task:
					fl = PKA.Task;
					break;
			}
			atic.coreKG().removeAll(cspace, PKA.flavor, (RDFNode) null);
			atic.coreKG().add(cspace, PKA.flavor, fl);
			cspace.setFlavor(flavor);
		});
		return this;
	}

	@Override
	public CSpaceStore merge(CSpace cspace, NativeEntity nativeEntity)
	{
		// Only graph spaces take merges, and only directory FileEntities; all other cases return
		// silently.
		if (cspace.hasNativeEntity())
			return this;

		if (!(nativeEntity instanceof FileEntity))
			return this;
		FileEntity fe = (FileEntity) nativeEntity;
		if (!fe.isDirectory())
			return this;

		atic.coreKG().executeInTxn(() ->
		{
			atic.coreKG().add(cspace, PKA.mergedWith, fe);
		});
		return this;
	}

	@Override
	public CSpaceStore unmerge(CSpace cspace, NativeEntity nativeEntity)
	{
		if (!(nativeEntity instanceof FileEntity))
			return this;
		FileEntity fe = (FileEntity) nativeEntity;
		if (!fe.isDirectory())
			return this;

		atic.coreKG().executeInTxn(() ->
		{
			atic.coreKG().remove(cspace, PKA.mergedWith, fe);
		});
		return this;
	}

	private boolean isRoot(CSpace cspace)
	{
		return root.getURI().equals(cspace.getURI());
	}

	/**
	 * A child without a URI is first persisted through createCSpace. Its path is set in memory
	 * only, from the parent path without a trailing slash: "/" plus "Notes" gives "/Notes", and
	 * "/Work" gives "/Work/Notes".
	 */
	@Override
	public CSpaceStore addChild(CSpace parent, CSpace child)
	{
		atic.coreKG().executeInTxn(() ->
		{
			Resource childRes = child;
			if (child.getURI() == null)
			{
				childRes = createCSpace(child);
				child.setURI(childRes.getURI());
			}
			atic.coreKG().add(parent, DCTerms.hasPart, childRes);
		});
		if (parent.getPath() != null)
			child.setPath(parent.getPath().replaceAll("/$", "") + "/" + child.getLabel());
		return this;
	}

	@Override
	public CSpaceStore removeChild(CSpace parent, CSpace child)
	{
		atic.coreKG().executeInTxn(() ->
		{
			atic.coreKG().remove(parent, DCTerms.hasPart, child);
		});
		return this;
	}

	/**
	 * Links the entity in the graph, then mirrors it into the space's directory: files are copied,
	 * websites become an InternetShortcut .url file with CRLF lines, and other types are only
	 * linked. The graph link remains when the copy or write fails.
	 */
	@Override
	public CSpaceStore addContains(CSpace parent, NativeEntity nativeEntity)
	{
		atic.coreKG().executeInTxn(() ->
		{
			atic.coreKG().add(parent, PKA.contains, nativeEntity);
		});

		File dst = toDstFile(parent, nativeEntity);
		if (dst == null)
			return this;

		if (nativeEntity instanceof FileEntity)
		{
			try
			{
				FileUtils.copyFile(((FileEntity) nativeEntity).asFile(), dst);
			}
			catch (IOException | IllegalArgumentException ex)
			{
			}
		}
		else if (nativeEntity instanceof WebsiteEntity)
		{
			/*
				 * [InternetShortcut]
					URL=https://www.w3.org/TR/vocab-ssn/
			         */
			String url = ((WebsiteEntity) nativeEntity).getURL();
			try
			{
				FileWriter fw = new FileWriter(dst);
				fw.write("[InternetShortcut]\r\n");
				fw.write("URL=" + url + "\r\n");
				fw.write("\r\n");
				fw.close();
			}
			catch (IOException ex)
			{
			}
		}
		return this;
	}

	@Override
	public CSpaceStore removeContains(CSpace parent, NativeEntity nativeEntity)
	{
		atic.coreKG().executeInTxn(() ->
		{
			atic.coreKG().remove(parent, PKA.contains, nativeEntity);
		});

		File dst = toDstFile(parent, nativeEntity);
		// The mirrored file is deleted only for graph spaces; for a folder-backed space dst lies
		// in the real folder and is left alone. toDstFile still creates the directory either way.
		if (!parent.hasNativeEntity())
			FileUtils.deleteQuietly(dst);
		return this;
	}

	/**
	 * A folder-backed space maps to its own folder. Otherwise the label path is resolved under
	 * cspacesFolder, which relies on browse or addChild having set the path. Example:
	 * "/Work/Notes" splits to ["", "Work", "Notes"]; Path.of skips the empty element and yields
	 * cspaces/Work/Notes.
	 */
	private File toDirectory(CSpace cspace)
	{
		File dir;
		if (cspace.hasNativeEntity())
		{
			FileEntity fe = (FileEntity) cspace.getNativeEntity();
			dir = fe.asFile();
		}
		else
		{
			String[] segments = cspace.getPath().split("/");
			Path p = Path.of(cspacesFolder.getAbsolutePath(), segments);
			dir = p.toFile();
		}
		return dir;
	}

	/**
	 * The file name is the entity's JSON "label"; websites get "/" replaced by "_" plus ".url",
	 * and other types give null. Creates the target directory as a side effect.
	 */
	private File toDstFile(CSpace parent, NativeEntity nativeEntity)
	{
		File dir = toDirectory(parent);
		dir.mkdirs();
		JSONObject json = nativeEntity.asJSONObject();

		if (nativeEntity instanceof FileEntity)
			return new File(dir, json.getString("label"));
		else if (nativeEntity instanceof WebsiteEntity)
			return new File(dir, json.getString("label").replace('/', '_') + ".url");

		return null;
	}

	/**
	 * The isAbout link is graph-only, with no file mirroring; browse reads it back as fragments.
	 */
	@Override
	public CSpaceStore addIsAbout(CSpace parent, AticEntity aticEntity)
	{
		atic.coreKG().executeInTxn(() ->
		{
			atic.coreKG().add(parent, PKA.isAbout, aticEntity);
		});
		return this;
	}

	@Override
	public CSpaceStore removeIsAbout(CSpace parent, AticEntity aticEntity)
	{
		atic.coreKG().executeInTxn(() ->
		{
			atic.coreKG().remove(parent, PKA.isAbout, aticEntity);
		});
		return this;
	}
}
