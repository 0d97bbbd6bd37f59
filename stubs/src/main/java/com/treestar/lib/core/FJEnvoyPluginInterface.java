// Stand-in for the FensaZa host's server plug-in interface for cloud-stored workspaces.
package com.treestar.lib.core;

import java.util.Map;

import com.treestar.lib.xml.SElement;

public interface FJEnvoyPluginInterface {
	void setElement(SElement element);

	String getServerUrl();

	SElement getElement();

	boolean openWorkspace(SElement workspaceElement);

	void save(SElement workspaceElement);

	void endSession();

	String getVersion();

	String findEnvoyReference(String localReference);

	String findLocalReference(String envoyReference);

	void updateLocalReference(String localReference, String envoyReference);

	void updateEnvoyWorkspace(SElement envoyFileElement, Map<String, String> references);
}
