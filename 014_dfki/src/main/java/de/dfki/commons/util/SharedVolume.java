/*
 * Applies a shared owner, group and group-read/write permissions to files and directories through
 * POSIX attributes. The owner and group names come from two system properties. They are looked up
 * once per singleton, and the results are cached, including failed lookups. applyShareSettings
 * first sets group and owner where they resolved, then always adds the permissions.
 */
package de.dfki.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedVolume {
	private static final Logger logger = LoggerFactory.getLogger(SharedVolume.class);

	/**
	 * Despite the ENV suffix, both names are read with System.getProperty, not from environment
	 * variables.
	 */
	public static final String USERNAME_ENV = "shared-volume.username";
	public static final String GROUPNAME_ENV = "shared-volume.groupname";

	/**
	 * The only instance is created when the class loads; the constructor is protected, so only
	 * subclasses can make others.
	 */
	private static final SharedVolume INSTANCE;

	static {
		INSTANCE = new SharedVolume();
	}

	public static SharedVolume get() {
		return INSTANCE;
	}

	private UserPrincipal shareUser;
	/**
	 * Set before the first lookup, this flag makes later calls return the cached result, even a
	 * null one, without looking up the property again.
	 */
	private boolean checkedUser = false;

	protected SharedVolume() {
	}

	public boolean isCheckedUser() {
		return checkedUser;
	}

	public boolean isCheckedGroup() {
		return checkedGroup;
	}

	private GroupPrincipal shareGroup;
	private boolean checkedGroup = false;

	public UserPrincipal getShareUser() {
		if (shareUser != null) {
			return shareUser;
		}

		// A missing property or a failed lookup leaves shareUser null, and this branch keeps it
		// null for the life of the instance.
		if (shareUser == null && isCheckedUser()) {
			return null; // once not existing, always not existing
		}
		checkedUser = true;

		String username = System.getProperty(USERNAME_ENV);
		if (username == null) {
			logger.warn("No shared volume username set in properties ({}). Will not try to set owner.", USERNAME_ENV);
			return null;
		}

		UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
		try {
			// A lookup failure is only logged, and null is returned, so owner changes are skipped
			// rather than failing.
			shareUser = lookupService.lookupPrincipalByName(username);
		} catch (IOException e) {
			logger.warn("Shared volume username {} not found", username);
		}

		return shareUser;
	}

	public GroupPrincipal getShareGroup() {
		if (shareGroup != null) {
			return shareGroup;
		}

		if (shareGroup == null && isCheckedGroup()) {
			return null; // once not existing, always not existing
		}
		checkedGroup = true;

		String groupname = System.getProperty(GROUPNAME_ENV);
		if (groupname == null) {
			logger.warn("No shared volume group name set in properties ({}). Will not try to set file group.",
					GROUPNAME_ENV);
			return null;
		}

		UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
		try {
			// Same one-time pattern as the user lookup, using the group lookup service.
			shareGroup = lookupService.lookupPrincipalByGroupName(groupname);
		} catch (IOException e) {
			logger.warn("Shared volume group {} not found", groupname);
		}

		return shareGroup;
	}

	/**
	 * Adds group read and write to the existing permissions; directories also get group and owner
	 * execute, so members of the group can enter them. Permissions are only added, never removed.
	 */
	protected void applyFilePermissions(Path path) throws IOException {
		// add group read/write; for dirs also group and owner execute
		boolean isDir = path.toFile().isDirectory();
		Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
		perms.add(PosixFilePermission.GROUP_READ);
		perms.add(PosixFilePermission.GROUP_WRITE);
		if (isDir) {
			perms.add(PosixFilePermission.GROUP_EXECUTE);
			perms.add(PosixFilePermission.OWNER_EXECUTE);
		}
		Files.setPosixFilePermissions(path, perms);
	}

	public void applyShareSettings(Path fileOrDir) throws IOException {
		UserPrincipal user = getShareUser();
		GroupPrincipal group = getShareGroup();

		// NOFOLLOW_LINKS makes the group and owner changes act on a symbolic link itself rather
		// than its target.
		PosixFileAttributeView attributeView = Files.getFileAttributeView(fileOrDir, PosixFileAttributeView.class,
				LinkOption.NOFOLLOW_LINKS);

		// Either principal may be null, from a missing property or a failed lookup; each change is
		// skipped independently in that case.
		if (group != null) {
			attributeView.setGroup(group);
		}
		if (user != null) {
			attributeView.setOwner(user);
		}

		// Runs even when neither principal resolved, so the permission bits are always updated.
		applyFilePermissions(fileOrDir);
	}

	public void applyShareSettings(File fileOrDir) throws IOException {
		applyShareSettings(fileOrDir.toPath());
	}
}
