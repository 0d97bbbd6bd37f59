package com.fensaza.envoyintegration;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;

import com.treestar.lib.xml.SElement;

/**
 * A cloud file. It is built from the server's file JSON, or from the workspace's
 * <EnvoyFile id name parentId groupId taskspaceId createdAt version> element.
 */
public class EnvoyFile extends AbstractEnvoyObject {

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

	private int version;
	private boolean displayCreationDate;
	private SElement element;

	/**
	 * An empty file, filled by setElement.
	 */
	public EnvoyFile() {
		type = "file";
	}

	public EnvoyFile(JSONObject o, String groupId, String taskspaceId) {
		super(o, groupId, taskspaceId);
		version = o.optInt("version");
	}

	/**
	 * Takes the values of an <EnvoyFile> element and keeps the element.
	 */
	public void setElement(SElement elem) {
		element = elem;
		type = "file";
		id = elem.getString("id");
		name = elem.getString("name");
		parentId = elem.getString("parentId");
		groupId = elem.getString("groupId");
		taskspaceId = elem.getString("taskspaceId");
		createdAt = elem.getString("createdAt");
		version = elem.getInt("version");
	}

	/**
	 * The element given to setElement, or else a new <EnvoyFile> element holding this file's values.
	 */
	public SElement getElement() {
		if (element == null) {
			element = new SElement("EnvoyFile");
			String[][] values = { { "id", id }, { "name", name }, { "parentId", parentId }, { "groupId", groupId },
					{ "taskspaceId", taskspaceId }, { "createdAt", createdAt } };
			for (String[] value : values)
				if (value[1] != null)
					element.setString(value[0], value[1]);
			element.setInt("version", version);
		}
		return element;
	}

	public int getVersion() {
		return version;
	}

	public void setDisplayCreationDate(boolean display) {
		displayCreationDate = display;
	}

	/**
	 * The name; when the creation date is displayed, the local date and time come before it.
	 */
	@Override
	public String toString() {
		if (displayCreationDate && createdAt != null) {
			try {
				return DATE_FORMAT.format(Instant.parse(createdAt)) + "  " + name;
			} catch (DateTimeParseException x) {
				// no date to show
			}
		}
		return name;
	}
}
