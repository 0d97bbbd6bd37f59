package com.fensaza.envoyintegration;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the cloud tree: organizations, groups, projects, workflows, folders and files.
 * Children are filed by kind; files and folders are held here, the other kinds in subclasses.
 */
public abstract class AbstractEnvoyObject {

	protected String id;
	protected String name;
	protected String type;
	protected String parentId;
	protected String groupId;
	protected String taskspaceId;
	protected String createdAt;
	protected boolean deleted;
	private AbstractEnvoyObject parent;
	private final List<EnvoyFile> files = new ArrayList<EnvoyFile>();
	private final List<EnvoyFolder> folders = new ArrayList<EnvoyFolder>();

	protected AbstractEnvoyObject() {
	}

	/**
	 * Reads the keys id, name, type, parentId, createdAt and deleted; missing keys give null
	 * (deleted: false).
	 */
	protected AbstractEnvoyObject(JSONObject o, String groupId, String taskspaceId) {
		this.id = optString(o, "id");
		this.name = optString(o, "name");
		this.type = optString(o, "type");
		this.parentId = optString(o, "parentId");
		this.createdAt = optString(o, "createdAt");
		this.deleted = o.optBoolean("deleted", false);
		this.groupId = groupId;
		this.taskspaceId = taskspaceId;
	}

	private static String optString(JSONObject o, String key) {
		return o.isNull(key) ? null : o.optString(key);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public AbstractEnvoyObject getParent() {
		return parent;
	}

	public void setParent(AbstractEnvoyObject parent) {
		this.parent = parent;
	}

	public String getParentId() {
		return parentId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getTaskspaceId() {
		return taskspaceId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * The direct files, the live list.
	 */
	public List<EnvoyFile> getFiles() {
		return files;
	}

	/**
	 * A new list of the file and folder children, folders first.
	 */
	public List<AbstractEnvoyObject> getAllFilesAndFolders() {
		List<AbstractEnvoyObject> all = new ArrayList<AbstractEnvoyObject>(folders);
		all.addAll(files);
		return all;
	}

	/**
	 * The children shown in the browser: the file and folder children that are not deleted.
	 */
	public List<AbstractEnvoyObject> getFilesAndFolders() {
		List<AbstractEnvoyObject> shown = new ArrayList<AbstractEnvoyObject>();
		for (AbstractEnvoyObject child : getAllFilesAndFolders())
			if (!child.isDeleted())
				shown.add(child);
		return shown;
	}

	/**
	 * Files and folders are filed as such. With allowDuplicates false a file whose name is
	 * already here keeps only the newest of the two by createdAt.
	 */
	public void addChild(AbstractEnvoyObject child, boolean allowDuplicates) {
		if (child instanceof EnvoyFile)
			addFile((EnvoyFile) child, allowDuplicates);
		else if (child instanceof EnvoyFolder)
			folders.add((EnvoyFolder) child);
	}

	/**
	 * Adds a file. With allowDuplicates false an older file of the same name is replaced, and
	 * the file is not added if a file of that name is not older; dates that cannot be parsed
	 * keep both files.
	 */
	public void addFile(EnvoyFile file, boolean allowDuplicates) {
		if (!allowDuplicates) {
			for (EnvoyFile peerFile : files) {
				if (!peerFile.getName().equals(file.getName()))
					continue;
				try {
					if (Instant.parse(peerFile.getCreatedAt()).isBefore(Instant.parse(file.getCreatedAt()))) {
						files.remove(peerFile);
						break;
					}
					return;  // a file of this name that is not older is already here
				} catch (DateTimeParseException x) {
					System.out.println("AbstractEnvoyObject.addFile " + x.getLocalizedMessage());
				}
			}
		}
		files.add(file);
	}

	/**
	 * Folder children, for the subclasses' searches and clearing.
	 */
	protected List<EnvoyFolder> getFolders() {
		return folders;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Objects of the same class are equal when their ids are equal; without an id only the
	 * object itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || o.getClass() != getClass() || id == null)
			return false;
		return id.equals(((AbstractEnvoyObject) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
