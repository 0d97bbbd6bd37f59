// Stand-in for the FensaZa host's engine query: answers the FCML requests the back end sends, synchronously.
package com.treestar.fensaza.engine;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

import com.treestar.lib.xml.SElement;

public class Query {
	private final SElement request;
	private final SimpleQueryCallback callback;
	private SElement response;
	private boolean caching = true;
	private boolean incrementRequestCount = true;

	public Query(SElement request, SimpleQueryCallback callback) {
		this.request = request;
		this.callback = callback;
	}

	public void setNoCaching() {
		caching = false;
	}

	public void setNoIncrementRequestCount() {
		incrementRequestCount = false;
	}

	public void executeQuery(EngineInterface engine) {
		executeQuery();
	}

	public void executeQuery() {
		response = answer(request);
		if (callback != null)
			callback.setResultElement(response);
	}

	public SElement getResponseElement() {
		return response;
	}

	private static SElement answer(SElement request) {
		SElement session = request.getChild("Session");
		String command = session == null ? "" : session.getString("command");
		switch (command) {
		case "encryptFuzzyId": {
			SElement reply = reply(request, session);
			JSONObject id = new JSONObject();
			id.put("fuzzyId", machineId());
			id.put("os", System.getProperty("os.name"));
			// the engine returns the id as escaped XML text
			reply.getChild("Session").setString("fuzzyId", escapeXml(id.toString()));
			reply.getChild("Session").setString("keyId", "unencrypted");
			return reply;
		}
		case "verifyToken": {
			// licence check: the stand-in engine holds no licence key, so no token is ever verified or valid
			SElement reply = reply(request, session);
			reply.getChild("Session").setBool("signatureVerified", false);
			reply.getChild("Session").setBool("valid", false);
			return reply;
		}
		case "removeSample": {
			// the stand-in engine keeps no samples loaded, so there is nothing to unload
			SElement reply = reply(request, session);
			return reply;
		}
		default:
			return ParameterExport.answer(request);
		}
	}

	private static SElement reply(SElement request, SElement session) {
		SElement reply = new SElement(request.getName());
		reply.copyAttributes(request);
		SElement replySession = new SElement("Session");
		replySession.copyAttributes(session);
		reply.addContent(replySession);
		return reply;
	}

	/** A hash of this machine's name, user and primary hardware address. */
	private static String machineId() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			host = "";
		}
		String text = host + "|" + System.getProperty("user.name") + "|" + EngineManager.getInstance().getLocalHWAs().getPrimary();
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
