// Stand-in for the BD Research Cloud's stored data: organizations, groups, projects, workflows, folders and files (bytes on disk) in a folder.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class CloudState {
	final File folder;
	private final File stateFile;
	final JSONObject db;

	/** Loads <folder>/state.json, or seeds the folder from the seed file when it holds no state yet. */
	CloudState(File folder, File seedFile) throws IOException {
		this.folder = folder;
		this.stateFile = new File(folder, "state.json");
		new File(folder, "files").mkdirs();
		if (stateFile.exists()) {
			db = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
			return;
		}
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		db = new JSONObject();
		for (String key : new String[] {"user", "users", "organizations", "groups", "projects", "workflows"})
			db.put(key, seed.get(key));
		db.put("folders", new JSONArray());
		db.put("files", new JSONArray());
		db.put("eula", new JSONObject());
		db.put("next_id", 1000);
		JSONArray files = seed.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			String kind = f.has("project_id") ? "project" : "workflow";
			byte[] bytes = Files.readAllBytes(new File(seedFile.getParentFile(), f.getString("content")).toPath());
			JSONObject stored = storeFile(kind, f.getInt(kind + "_id"), f.getString("path"), bytes);
			stored.put("lock_by", f.has("lock_by") ? f.get("lock_by").toString() : JSONObject.NULL);
		}
		save();
	}

	int userId() {
		return db.getJSONObject("user").getInt("id");
	}

	void save() throws IOException {
		Files.write(stateFile.toPath(), db.toString(1).getBytes(StandardCharsets.UTF_8));
	}

	/** The entries of a table whose fields equal the given values (pairs of name, value; null matches a missing or null field). */
	List<JSONObject> where(String table, Object... keyValues) {
		List<JSONObject> result = new ArrayList<>();
		JSONArray rows = db.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			boolean match = true;
			for (int k = 0; k < keyValues.length; k += 2)
				match &= String.valueOf(row.opt((String) keyValues[k])).equals(String.valueOf(keyValues[k + 1]));
			if (match)
				result.add(row);
		}
		return result;
	}

	JSONObject find(String table, Object id) {
		List<JSONObject> rows = where(table, "id", id);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private int nextId() {
		int id = db.getInt("next_id");
		db.put("next_id", id + 1);
		return id;
	}

	File bytesOf(JSONObject file) {
		return new File(new File(folder, "files"), file.get("id").toString());
	}

	/** Walks (and if create, makes) the folders of path under a project or workflow; returns the folder id or null for the top, or -1 when absent. */
	private Object folderOf(String kind, int parentId, String[] names, int count, boolean create) {
		Object folderId = null;
		for (int i = 0; i < count; i++) {
			List<JSONObject> found = where("folders", kind + "_id", parentId, "parent_id", folderId, "name", names[i]);
			if (!found.isEmpty()) {
				folderId = found.get(0).get("id");
				continue;
			}
			if (!create)
				return -1;
			JSONObject folder = new JSONObject().put("id", nextId()).put("name", names[i]).put(kind + "_id", parentId)
					.put("parent_id", folderId == null ? JSONObject.NULL : folderId).put("created_at", Instant.now().toString());
			db.getJSONArray("folders").put(folder);
			folderId = folder.get("id");
		}
		return folderId;
	}

	private static String[] names(String path) {
		List<String> names = new ArrayList<>();
		for (String name : path.split("/"))
			if (!name.isEmpty())
				names.add(name);
		return names.toArray(new String[0]);
	}

	/** The file at path (folders and name) under a project or workflow, or null. */
	JSONObject findFile(String kind, int parentId, String path) {
		String[] names = names(path);
		Object folderId = folderOf(kind, parentId, names, names.length - 1, false);
		List<JSONObject> found = where("files", kind + "_id", parentId, "folder_id", folderId, "filename", names[names.length - 1]);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Writes the bytes to the file at path under a project or workflow, creating the folders and the file or replacing its content. */
	JSONObject storeFile(String kind, int parentId, String path, byte[] bytes) throws IOException {
		JSONObject parent = find(kind + "s", parentId);
		String[] names = names(path);
		Object folderId = folderOf(kind, parentId, names, names.length - 1, true);
		JSONObject file = findFile(kind, parentId, path);
		if (file == null) {
			file = new JSONObject().put("id", nextId()).put("filename", names[names.length - 1])
					.put("project_id", "project".equals(kind) ? parentId : JSONObject.NULL)
					.put("workflow_id", "workflow".equals(kind) ? parentId : JSONObject.NULL)
					.put("folder_id", folderId == null ? JSONObject.NULL : folderId)
					.put("organization_id", parent.getInt("organization_id")).put("group_id", parent.getInt("group_id"))
					.put("owner", userId()).put("lock_by", JSONObject.NULL);
			db.getJSONArray("files").put(file);
		}
		Files.write(bytesOf(file).toPath(), bytes);
		file.put("uuid", DigestUtils.sha512Hex(bytes)).put("total_size", Long.toString(bytes.length)).put("completed_at", Instant.now().toString());
		save();
		return file;
	}

	private void remove(String table, JSONObject row) {
		JSONArray rows = db.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i) == row)
				rows.remove(i);
	}

	void deleteFile(JSONObject file) throws IOException {
		remove("files", file);
		bytesOf(file).delete();
		save();
	}

	/** Deletes a project or workflow with its files and folders (and a project's workflows). */
	void deleteParent(String kind, JSONObject parent) throws IOException {
		int id = parent.getInt("id");
		if ("project".equals(kind))
			for (JSONObject workflow : where("workflows", "project_id", id))
				deleteParent("workflow", workflow);
		for (JSONObject file : where("files", kind + "_id", id))
			deleteFile(file);
		for (JSONObject folder : where("folders", kind + "_id", id))
			remove("folders", folder);
		remove(kind + "s", parent);
		save();
	}
}
