package com.fensaza.envoyintegration;

import org.json.JSONObject;

/**
 * A group of a BD Research Cloud organization, from the server's "groups" object.
 */
public class BDRCGroup extends EnvoyGroup {

	public BDRCGroup(JSONObject serverGroupObject, String orgId) {
		JSONObject attributes = serverGroupObject.optJSONObject("attributes");
		this.type = "group";
		this.id = serverGroupObject.optString("id");
		this.name = attributes == null ? "" : attributes.optString("name");
		this.groupId = this.id;
		this.taskspaceId = orgId;
	}
}
