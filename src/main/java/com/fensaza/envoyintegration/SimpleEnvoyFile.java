package com.fensaza.envoyintegration;

import com.treestar.lib.xml.SElement;

/**
 * A file known only by its ids and name: that of a workspace's <EnvoyFile> element, or a file
 * just uploaded.
 */
public class SimpleEnvoyFile extends AbstractEnvoyObject {

	public SimpleEnvoyFile(SElement envoyFileElem) {
		this(envoyFileElem.getString("id"), envoyFileElem.getString("name"), envoyFileElem.getString("groupId"),
				envoyFileElem.getString("taskspaceId"), envoyFileElem.getString("parentId"));
	}

	public SimpleEnvoyFile(String id, String name, String groupId, String taskspaceId, String parentId) {
		this.type = "file";
		this.id = id;
		this.name = name;
		this.groupId = groupId;
		this.taskspaceId = taskspaceId;
		this.parentId = parentId;
	}
}
