/*
 * Uploads one local file over HTTPS as a series of multipart POST requests, one per chunk, with
 * flow* form fields giving the chunk number, sizes, total count and a per-upload identifier. The
 * constructor reads the JWT, licence identity and file metadata once. setChunkSize may then change
 * the chunk plan, and doUpload must come last because it uses the numChunks computed earlier.
 * doUpload opens a fresh connection for each attempt and stores it in the connection field, which
 * writeHeaders configures before makeFormFields, addFormField and addFile write the body. After
 * each attempt, doUpload writes a summary record to the request cache.
 */
package com.fensaza.envoyintegration.comms;

import com.fensaza.cloudintegration.AuthML;
import com.treestar.fensaza.engine.EngineManager;
import com.treestar.fensaza.engine.auth.DongleAPI;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;
import com.treestar.fensaza.licensing.FJMultiEngineLicenseState;
import com.treestar.lib.application.ApplicationInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvoyChunkedUploader {

	HttpsURLConnection connection;
	File file;
	String urlString, jwt, serialNumber, dongleId, hardwareAddress, filename,
		   envoyRelativePath, chunkIdentifier, mime, lastModified, onDuplicate,
		   stepId, productName;
	/**
	 * Nominal chunk size; setChunkSize refuses anything smaller than this 5 MB default.
	 */
	int chunkSize = 5*1024*1024; //5MB
	/**
	 * numChunks uses integer division, so any remainder goes into the last chunk instead of
	 * forming a chunk of its own.
	 */
	long fileSize, numChunks;
	final String lineEnd = "\r\n";
	/**
	 * Every part starts after a line of "--" plus this value, and the body ends with the same
	 * value followed by "--".
	 */
	final String boundary = "*****";

	public EnvoyChunkedUploader(File file, String envoyRelativePath, String urlString, String onDuplicate, String stepId) {
		String requestID = UUID.randomUUID().toString();
		this.file = file;
		// The rid value is fixed for each uploader, so every chunk request, retries included, goes
		// to the same URL.
		this.urlString = urlString + "?rid=" + requestID;
		this.onDuplicate = onDuplicate;
		this.stepId = stepId;
		// An empty stepId counts as absent, so makeFormFields sends no stepId field.
		if (stepId != null && stepId.equals("")) {
			this.stepId = null;
		}

		productName = ApplicationInfo.getAppName();
		// Read once here; every chunk's Authorization header uses this value, and doUpload sends
		// nothing when it is null.
		jwt = CloudAuthInfo.getInstance().getJWT();
		this.serialNumber = ((FJMultiEngineLicenseState)EngineManager.getInstance().getAppLicensor().getLicenseState()).getSerialNumber();
		// Identity for the x-fensaza headers: the dongle serial only when a dongle is attached,
		// and the site's authorized hardware address when site info exists, otherwise the
		// machine's primary local address.
		DongleAPI.Dongle dongle = ((FJMultiEngineLicenseState)EngineManager.getInstance().getAppLicensor().getLicenseState()).getAttachedDongle();
		if (dongle != null) {
			this.dongleId = dongle.getSerialNumber();
		}
		if (((FJMultiEngineLicenseState)EngineManager.getInstance().getAppLicensor().getLicenseState()).getSiteInfo() != null)
			hardwareAddress = ((FJMultiEngineLicenseState)EngineManager.getInstance().getAppLicensor().getLicenseState()).getSiteInfo().getAuthorizedHWA();
		else {
			hardwareAddress = EngineManager.getInstance().getLocalHWAs().getPrimary();
		}


		filename = this.file.getName();
		fileSize = this.file.length();
		// With the 5 MB default, a 3 MB file gives 1 chunk, a 12 MB file gives 12/5 = 2 chunks
		// with the second carrying 7 MB, and an empty file still gives 1 chunk of 0 bytes.
		numChunks = (this.file.length() < chunkSize) ? 1 : this.file.length()/chunkSize;
		this.envoyRelativePath = envoyRelativePath;
		// Sent unchanged with every chunk, so all chunks of this upload share one flowIdentifier.
		chunkIdentifier = UUID.randomUUID().toString();

		// If probing fails, lastModified stays null, and an unknown mime type is sent as application/binary.
		try {
			mime = Files.probeContentType(this.file.toPath());
			lastModified = Files.getLastModifiedTime(this.file.toPath()).toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mime == null) mime = "application/binary";
	}

	/**
	 * Call before doUpload; values below 5 MB are ignored. Otherwise numChunks is recomputed by
	 * the constructor's rule, so a 20 MB file with 8 MB chunks gives 2 chunks, the last one 12 MB.
	 */
	public void setChunkSize(int chunkSizeBytes) {
		if (chunkSizeBytes < 5*1024*1024) return;
		chunkSize = chunkSizeBytes;
		numChunks = (fileSize < this.chunkSize) ? 1 : file.length()/chunkSize;
	}

	/**
	 * Returns true only when the last chunk gets HTTP 200. A missing JWT, lost cloud connection,
	 * missing file, stream error or used-up retries all lead to false.
	 */
	public boolean doUpload() {
		boolean uploadSuccess = false;
		if (this.jwt != null) {
			int failCount = 0;
			try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {

				String responseMessageCache = "";

				chunkloop:
				for (int chunkCounter=1; chunkCounter<=numChunks; chunkCounter++) {
					// Checked before every attempt, retries included; returning here skips the
					// request-cache record and the final log line.
					if (!AuthML.canConnectToCloud()) {
						System.out.println("No Cloud/Envoy connection while attempting to upload a file");
						return false;
					}
					// the last chunk takes whatever is left of the file
					long bytesAvailable = input.available();
					long currentChunkSize = (chunkCounter < numChunks) ? chunkSize : bytesAvailable;
					// A retry goes back here, so it resends this chunk's bytes.
					input.mark((int) currentChunkSize + 1);
					try {
						URL url = new URL(urlString);
						// A new connection for each attempt; writeHeaders reads this field, so it
						// has to be assigned first.
						connection = (HttpsURLConnection) url.openConnection();
						// Allow Inputs & Outputs
						connection.setReadTimeout(20000);
						connection.setConnectTimeout(20000);
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setUseCaches(false);
						// Enable POST method
						connection.setRequestMethod("POST");

						// Request properties must be set before getOutputStream connects, because
						// HttpURLConnection rejects them afterwards.
						writeHeaders();
						DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
						outputStream.writeBytes("--" + boundary + lineEnd);

						// The form fields come before the file part, because addFile writes the
						// closing boundary.
						makeFormFields(outputStream, chunkCounter, currentChunkSize);
						byte[] localBuffer = new byte[(int) currentChunkSize];
						input.read(localBuffer);
						addFile(outputStream , localBuffer);
						outputStream.flush();
						outputStream.close();
						int responseCode = connection.getResponseCode();
						String responseMessage = connection.getResponseMessage();
						// Kept across iterations for the cache record below, so a record written
						// after an exception shows the previous attempt's message, or an empty
						// string on the first attempt.
						responseMessageCache = responseMessage;
						if (responseCode == HttpsURLConnection.HTTP_OK) {
							System.out.println("File upload chunk ("+chunkCounter+" of "+numChunks+")  of file " + file.getName() + " response: " + responseMessage);
							// Earlier chunks only log; success is set only when the last chunk is
							// accepted.
							if (chunkCounter == numChunks) {
								uploadSuccess = true;
								failCount = 0;
							}
						} else {
							System.out.println("*****\tFile upload failure\n*****\t\turl:" + urlString + "\n*****\t\tresponseCode:" + responseCode + "\n*****\t\tresponse message: " + responseMessage );
							debugErrorResponse(connection);
							// Decrementing the counter and resetting the stream makes the loop repeat
							// this chunk. failCount is shared across the whole file and reset only on
							// final success. After three retries the loop ends, and the method returns
							// false.
							if (failCount < 3) {
								input.reset();
								chunkCounter--;
								failCount++;
							} else {
								connection.disconnect();
								break chunkloop;
							}
						}
						connection.disconnect();
					} catch (MalformedURLException me) {
						me.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
						// A chunk that was not sent ends the upload, which then returns false.
						if (connection != null) connection.disconnect();
						break chunkloop;
					} finally { // will fire if exception is thrown or not
						// Runs after every attempt that entered the try, including retries and
						// exits through break, and caches the chunk number, totals, URL, current
						// JWT and latest response message under "uploadChunk".
						try {
							JSONObject request = new JSONObject();
							request.put("chunkNumber", chunkCounter);
							request.put("totalChunks", numChunks);
							request.put("fileName", this.filename);
							request.put("fileSize", this.fileSize);
							request.put("uploadURL", this.urlString);
							request.put("jwt", CloudAuthInfo.getInstance().getJWT());
							request.put("response", responseMessageCache);
							CloudAuthInfo.getInstance().writeToRequestCache(new JSONObject().put("uploadChunk", request));
						} catch (JSONException e) {
							System.out.println("JSONException caught while caching a cunked upload request");
							e.printStackTrace();
						}
					}
				}
			} catch (FileNotFoundException ffe) {
				// A missing file returns false at once; other stream errors, such as from
				// available, land in the next catch and return the unchanged false uploadSuccess.
				ffe.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		System.out.println("finished uploading " + this.filename);
		return uploadSuccess;
	}


	/**
	 * The nominal and current sizes differ only on the last chunk: for a 12 MB file in 5 MB
	 * chunks, chunk 2 reports 5 MB nominal and 7 MB current.
	 */
	private void makeFormFields(DataOutputStream outputStream, int chunkNumber, long actualChunkSize) throws IOException {
		addFormField(outputStream, "mimeType", mime);
		addFormField(outputStream, "onDuplicate", onDuplicate);
		addFormField(outputStream, "lastModified", lastModified);
		addFormField(outputStream, "flowChunkNumber", chunkNumber + "");
		addFormField(outputStream, "flowChunkSize", Long.toString(this.chunkSize)); //chunks are not always the same size, so just send the nominal one
		addFormField(outputStream, "flowCurrentChunkSize", Long.toString(actualChunkSize)); //size of this chunk
		addFormField(outputStream, "flowTotalSize", Long.toString(fileSize));
		addFormField(outputStream, "flowIdentifier", chunkIdentifier);
		addFormField(outputStream, "flowFilename", filename);
		addFormField(outputStream, "flowRelativePath", envoyRelativePath);
		addFormField(outputStream, "flowTotalChunks", numChunks + "");
		if (stepId != null) {
			addFormField(outputStream, "stepId", stepId);
		}
	}

	/**
	 * Each field is a Content-Disposition line, a blank line, the value and the next boundary
	 * line, so consecutive calls chain parts without extra separators.
	 */
	private void addFormField(DataOutputStream outputStream, String fieldName, String fieldValue) throws IOException {
		outputStream.writeBytes("Content-Disposition: form-data; name=" + "\""+ fieldName + "\"" + lineEnd);
		outputStream.writeBytes(lineEnd);
		outputStream.writeBytes(fieldValue + lineEnd);
		outputStream.writeBytes("--" + boundary + lineEnd);
	}

	/**
	 * Must be the last part written: its bytes are followed by the closing boundary that ends the
	 * body.
	 */
	private void addFile(DataOutputStream outputStream, byte[] buffer) throws IOException {
		// Upload File
		outputStream.writeBytes(
				"Content-Disposition: form-data; name=\"file\";filename="
						+ "\""+ filename + "\"" + lineEnd);
		outputStream.writeBytes("Content-Type: " + mime + lineEnd);
		outputStream.writeBytes(lineEnd);
		outputStream.write(buffer);
		outputStream.writeBytes(lineEnd);
		outputStream.writeBytes("--" + boundary + "--" + lineEnd);
	}

	/**
	 * Prints the server's error body, if any, for a non-200 response, with its lines joined
	 * without separators.
	 */
	private void debugErrorResponse(HttpsURLConnection connection) {
		if (connection.getErrorStream() == null) return;
		String error = "";
		String line;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
			while ((line = in.readLine()) != null) {
				error += line;
			}
			System.out.println("errorStream: \n" + error);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Adds bearer auth, then an identity header only for each value found in the constructor, and
	 * the multipart content type naming the boundary used in the body.
	 */
	private void writeHeaders() {
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Authorization", "Bearer " + this.jwt);

		if (productName != null) connection.setRequestProperty("x-fensaza-product-name", productName);
		if (serialNumber != null) connection.setRequestProperty("x-fensaza-serial-number", serialNumber);
		if (dongleId != null) connection.setRequestProperty("x-fensaza-dongle-id", dongleId);
		if (hardwareAddress != null) connection.setRequestProperty("x-fensaza-hw-address", hardwareAddress);
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
	}
}
