/*
 * Uploads one local file to Envoy's organization upload endpoint in fixed-size chunks, then
 * finalizes the upload. doUpload reads the file in order. For each chunk it GETs a presigned URL
 * from the endpoint, passing flow-style query parameters, PUTs the raw chunk bytes to that URL,
 * and retries up to maxNumRetries times. After the last chunk, finishPatchRequest sends a
 * multipart PATCH carrying the same flow fields. One BDRCResponseFileUpload is shared by every
 * step, and each request overwrites its code and message, so the caller sees the outcome of the
 * last request made. Sending PATCH needs PATCH in HttpURLConnection's accepted method list, which
 * allowMethods can extend.
 */
package com.fensaza.envoyintegration.comms;

import com.fensaza.cloudintegration.AuthML;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.treestar.fensaza.engine.EngineManager;
import com.treestar.fensaza.engine.auth.DongleAPI;
import com.fensaza.cloudintegration.comms.CloudAuthInfo;
import com.treestar.fensaza.licensing.FJMultiEngineLicenseState;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.file.uri.UriUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a file to Envoy in chunks: each chunk is sent to a presigned url obtained by a GET,
 * and a final PATCH request completes the upload.
 */
public class EnvoyChunkedUploader 
	{	
	File file;
	String urlString;
	String jwt;
	String productName;
	String sn;
	String dongleId;
	String hwa;
	String filename;
	String envoyRelativePath;
	String chunkIdentifier;
	String mime;
	String lastModified;
	String onDuplicate;
	private String parentId; // this may be a workflowId or envoyProjectId 
	private String orgId;
	/**
	 * Selects the parameter names sent with parentId: "project"/"project_id" when true,
	 * "workflow"/"workflow_id" otherwise.
	 */
	private boolean isProject = false;
	private boolean debug = false;
	
	long fileSize;
	/**
	 * Default and minimum chunk size, 5 MiB = 5,242,880 bytes; setChunkSize ignores anything
	 * smaller.
	 */
	int chunkSize = 1024 * 1024 * 5;
	/**
	 * Counts whole chunks only; the last chunk absorbs any remainder, so it can be up to almost
	 * twice chunkSize.
	 */
	long numChunks;
	
	final String lineEnd = "\r\n";
    /**
     * Multipart delimiter; each body line is "--" plus this value, and the closing line adds a
     * trailing "--".
     */
    final String boundary =  "*****";
    
    /**
     * Attempts allowed per chunk; the constructor replaces this default with its argument.
     */
    int maxNumRetries = 3;
    
    /**
     * Sent as both a query parameter and a PATCH form field, so the chunks and the final PATCH
     * describe the same upload.
     */
    String flowIdentifier;

	/**
	 * constructor
	 * @param fileToUpload - source file
	 * @param envoyRelativePath - destination path
	 * @param url
	 * @param onDuplicate - how to handle a file that exists at the destination path
	 * @param orgId
	 * @param parentId - this may be a workflowId or envoyProjectId
	 * @param jwt - User login info
	 */
	public EnvoyChunkedUploader(File fileToUpload, String envoyRelativePath, String url, String onDuplicate, int maxNumRetries, String orgId, String parentId, boolean isProject, String jwt)
		{
		this.file = fileToUpload;
		this.urlString = url;
		this.onDuplicate = onDuplicate;
		this.maxNumRetries = maxNumRetries;
		this.productName = ApplicationInfo.getAppName();
		this.jwt = jwt;

		// The serial number, dongle serial and hardware address come from the current license
		// state; dongleId stays null when no dongle is attached.
		this.sn = ((FJMultiEngineLicenseState)EngineManager.getInstance().getAppLicensor().getLicenseState()).getSerialNumber();
		DongleAPI.Dongle dongle = ((FJMultiEngineLicenseState)EngineManager.getInstance().getAppLicensor().getLicenseState()).getAttachedDongle();
		if (dongle != null) 
			{
			this.dongleId = dongle.getSerialNumber();
			}
		// The site's authorized HWA is used when site info exists; otherwise the primary local HWA
		// is used.
		if ( ((FJMultiEngineLicenseState)EngineManager.getInstance().getAppLicensor().getLicenseState()).getSiteInfo() != null)
			{
			this.hwa = ((FJMultiEngineLicenseState)EngineManager.getInstance().getAppLicensor().getLicenseState()).getSiteInfo().getAuthorizedHWA();
			} 
		else
			{
			this.hwa = EngineManager.getInstance().getLocalHWAs().getPrimary();
			}
        
		this.filename = file.getName();
		this.fileSize = file.length();
		// Example: a 12 MiB file with 5 MiB chunks gives 12/5 = 2 chunks, the first 5 MiB and the
		// second the remaining 7 MiB; a 3 MiB or empty file gives 1.
		this.numChunks = (file.length() < this.chunkSize) ? 1: file.length()/this.chunkSize;

		this.envoyRelativePath = envoyRelativePath;
		this.chunkIdentifier = UUID.randomUUID().toString();
		this.orgId = orgId;
		this.parentId = parentId;
		this.isProject = isProject;
		
		// file size followed by the relative path stripped of everything but letters, digits, '_' and '-'
		this.flowIdentifier = Long.toString(this.fileSize) + "-" + this.envoyRelativePath.replaceAll("[^0-9a-zA-Z_-]", "");
		// If probing fails, mime and lastModified stay null and construction still completes.
		try 
			{
			mime = Files.probeContentType(this.file.toPath());
			lastModified = Files.getLastModifiedTime(this.file.toPath()).toString();
			} 
		catch (IOException e) 
			{
			e.printStackTrace();
			}
		}

	
	/**
	 * Set the chunk size but first a sanity check
	 *
	 * @param _chunkSize
	 */
	public void setChunkSize(int _chunkSize)
		{
		// Values below 5 MiB leave both chunkSize and numChunks unchanged.
		if (_chunkSize < (1024*1024*5)) return;

		this.chunkSize = _chunkSize;		
		// Must run before doUpload, which reads numChunks. Example: a 20 MiB file with 8 MiB
		// chunks gives 2 chunks, the second holding 12 MiB.
		numChunks = (fileSize < chunkSize) ? 1 : file.length()/chunkSize;
		}
	
	
	
	/**
	 * Upload a file in chunks
	 * 
	 * @return
	 */
	public BDRCResponseFileUpload doUpload()
		{
		// The initial NO_RESPONSE code is what the two early returns below hand back, and no
		// timing is recorded for them.
		final BDRCResponseFileUpload response = new BDRCResponseFileUpload(BDRCResponse.NO_RESPONSE, "");
		
		if (jwt == null)		// make sure the user info is legit 
			{
			 return response;
			}

		if (!AuthML.canConnectToCloud())
			{
			System.out.println("No Cloud/Envoy connection while attempting to upload a file");
			return response;
			}
		
		if (AuthML.outputResponsesToConsole)
			System.out.println("EnvoyChunkedUploader url: "+urlString);


			// Replaces any URL passed to the constructor; finishPatchRequest later reuses this
			// value.
			urlString = EnvoyUtil.getBDRCBaseURL() + "/organizations/"+orgId+"/upload";
			
		long startTs = System.currentTimeMillis(); 
		int chunkNumber = 1;
		try 
			{
			try (BufferedInputStream bi = new BufferedInputStream(new FileInputStream(file)))
				{
				long currentUploadChunkSize = 0;
				// chunkNumber is 1-based and runs through numChunks; the FOUND check below can end
				// the loop early.
				while (chunkNumber <= numChunks)
					{
					int numAttempts = 0;
					boolean keepTrying = true;
					long sendTs = System.currentTimeMillis(); 

					// available() on the buffered file stream serves as the count of unread bytes,
					// so the last chunk takes everything left.
					long remainingBytes = bi.available();
					currentUploadChunkSize = (chunkNumber < numChunks) ? chunkSize : remainingBytes;

					try
						{
						byte[] chunk = new byte[(int)currentUploadChunkSize];
						
						// The chunk is read once, before the retry loop, so every retry resends
						// the same bytes.
						bi.read(chunk);
						
						// Each attempt fetches a fresh presigned URL before PUTting the chunk.
						while (keepTrying && numAttempts < maxNumRetries )
							{
							try
								{
								URIBuilder builder = new URIBuilder(urlString);
								addQueryParameters(builder, chunkNumber, currentUploadChunkSize);
								URI uri = builder.build();

								HttpsURLConnection connection = (HttpsURLConnection)UriUtil.getConnection(uri.toURL());

								JSONObject presignedUrlJSON = sendUploadGET(connection,response);

								// An existing file ends the whole upload as a success, skipping
								// the remaining chunks and the PATCH.
								if (response.responseCode == BDRCResponseFileUpload.FOUND)
									{
									response.success = true;
									return response;
									}
								

								if (AuthML.outputResponsesToConsole)
									System.out.println(presignedUrlJSON);
								// A null result also covers GET failures (IO_EXCEPTION or
								// unparsable body); the attempt is counted and retried.
								if (presignedUrlJSON == null)
									{
									response.responseMsg = "No response from upload GET";
									}
								else
									{
									final String url = presignedUrlJSON.optString("presigned_upload_url", "");
									if (!url.isEmpty())
										{
										connection = (HttpsURLConnection)UriUtil.getConnection(new URL(url));
										sendUploadPUT(connection, chunk,response);

										if (AuthML.DEBUG_ENVOY_REQUEST_CACHE)
											outputToEngineWindow(chunkNumber, response.responseMsg, System.currentTimeMillis() - sendTs);
										
										// Only the SUCCESS code ends the retry loop for this
										// chunk; the message is overwritten by later requests.
										if (response.responseCode == BDRCResponse.SUCCESS)
											{
											keepTrying = false;
											// made it!!! keep on truckin
											System.out.println("File upload chunk ("+chunkNumber+" of "+numChunks+")  of file "+this.file.getName()+" response: "+response.responseMsg);
											}
										else
											{
											// 403 and 400 abort the upload at once with no
											// retries; any other code is logged and the loop tries
											// again.
											if (response.responseCode == BDRCResponse.FORBIDDEN)
												{
												response.responseMsg = "Upload operation was forbidden";
												return response;
												}
											else if (response.responseCode == BDRCResponse.BAD_REQUEST)
												{
												response.responseMsg = "Bad request for upload operation";
												return response;
												}
											else
												{
												System.out.println("*****\tFile upload failure\n*****\t\turl:"+urlString+"\n*****\t\tresponseCode:"+response.responseCode+"\n*****\t\tresponse message: "+response.responseMsg);

												debugErrorResponse(connection);
												}
											}
										}
									else
										{
										response.responseMsg = "Presigned URL was empty";
										}
									}						

								}
							catch (SocketTimeoutException ste)
								{	
									// Example: a 10000 ms timeout becomes 15000, then 22500. The
									// growth is stored in the shared prefs, so it persists for
									// later requests.
									BDRCPrefs.getInstance().setConnectionTimeout((int)(BDRCPrefs.getInstance().getConnectionTimeout() * 1.5));
									System.out.println("SocketTimeoutException increasing connectionTimeout to " + BDRCPrefs.getInstance().getConnectionTimeout());
								}
							catch (URISyntaxException e)
								{
								e.printStackTrace();
								}
								// Every pass counts, whether it timed out, failed URI building or
								// got a non-success status.
								numAttempts++;
							}
				
						// keepTrying is still true only if no attempt reached SUCCESS.
						if (keepTrying && numAttempts >= this.maxNumRetries)
							{
							response.responseCode = BDRCResponse.MAX_RETRIES;
							response.responseMsg = "Maximum number of attempt to uploads without success: " + numAttempts;
							return response;
							}
						}
					catch (MalformedURLException mue)
						{
						// Here and below, an I/O failure while reading the chunk or opening a
						// connection ends the upload without retrying.
						response.responseCode = BDRCResponse.IO_EXCEPTION;
						response.responseMsg = mue.getMessage(); 
						mue.printStackTrace();
						return response;
						}
					catch (IOException ioe)
						{
						response.responseCode = BDRCResponse.IO_EXCEPTION;
						response.responseMsg = ioe.getMessage(); 
						ioe.printStackTrace();
						return response;
						}
					
					// Special case where the HTTP Request was completed BUT the file was already uploaded. responseCode will be 999.
					if (response.responseCode == BDRCResponseFileUpload.FOUND)
						{
						break;
						}

					chunkNumber ++;
					}

				// The loop leaves chunkNumber one past the last chunk. Decrementing makes the
				// PATCH report the final chunk's number, with currentUploadChunkSize still holding
				// that chunk's size.
				chunkNumber --;
				
				// Exceptions in the PATCH step are printed and swallowed, so the response keeps
				// whatever code that step or the last PUT left.
				finishPatchRequest(chunkNumber, currentUploadChunkSize, response);
				}			
			catch (FileNotFoundException ioe)
				{
				// Only opening the file can raise this here. The response keeps its initial
				// NO_RESPONSE code.
				ioe.printStackTrace();
				return response;
				}			
			catch (IOException ioe)
				{
				response.responseCode = BDRCResponse.IO_EXCEPTION;
				response.responseMsg = ioe.getMessage(); 
				ioe.printStackTrace();
				return response;
				}
			}
		finally 
			{
			// Runs for every return inside the try, including early aborts, so elapsed time is
			// always filled in for them.
			response.timeToExecute = System.currentTimeMillis() - startTs; 
			}
		
		return response;
		}


		
	/**
	 * First step of uploading a chunk: GET the presigned url to send the file chunk to.
	 * A "FOUND" response means the file already exists in Envoy.
	 * 
	 * @param connection
	 * @return
	 */
	private JSONObject sendUploadGET(final HttpsURLConnection connection, final BDRCResponse response) throws SocketTimeoutException
		{
		JSONObject responseJSON = null;
		try
			{
			// The JWT bearer token authorizes the request for the presigned URL.
			connection.setRequestProperty("Authorization", "Bearer "+jwt);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Cache-Control", "no-cache");

			connection.setRequestMethod("GET");

			connection.setConnectTimeout(BDRCPrefs.getInstance().getConnectionTimeout());
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.connect();
				
			// Status and message are recorded before the body is read, so a failure while reading
			// still leaves the real HTTP status visible until the catch overwrites it.
			response.responseCode = connection.getResponseCode();
			response.responseMsg = connection.getResponseMessage();
			
			// HttpURLConnection throws IOException from getInputStream for error statuses, so a
			// 4xx/5xx reply ends as IO_EXCEPTION with a null result.
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			
			 String respStr = EnvoyAPI.brAsStr(rd);
			    rd.close();

			// The comparison ignores case, so "found" or "Found" also marks the file as already
			// present.
			if ("FOUND".equals(respStr.toUpperCase()))
				{
				response.responseCode = BDRCResponseFileUpload.FOUND; // This file exist in Envoy already. 
				response.responseMsg = "Found existing file: "+filename;
				}
			else
				{
				responseJSON = new JSONObject(respStr);
				}
	
			}
		catch (MalformedURLException mue)
			{
			}
		catch (SocketTimeoutException ste)
			{
			// Rethrown so doUpload can enlarge the timeout and count the attempt.
			throw ste;
			}
		catch (IOException ioe)
			{
			response.responseCode = BDRCResponse.IO_EXCEPTION;
			response.responseMsg = ioe.getMessage(); 
			ioe.printStackTrace();
			}
		catch (JSONException e)
			{
			// A body that is neither FOUND nor valid JSON gives 700 and a null result, which the
			// caller counts as a failed attempt.
			response.responseCode = BDRCResponse.NO_RESPONSE;
			response.responseMsg = e.getMessage();
			}
		finally
			{
			// The connection is released on every path, including the rethrown timeout.
			connection.disconnect();
			}
		
		return responseJSON;
		}

	
	/**
	 * Sends the raw bytes of a chunk to the presigned url with a PUT
	 *
	 * @param connection
	 * @param response
	 */
	private void sendUploadPUT(final HttpsURLConnection connection, byte[] chunk, final BDRCResponse response) throws SocketTimeoutException
		{
		try
			{
			// Read and connect timeouts both use the shared preference, which grows after socket
			// timeouts.
			connection.setReadTimeout(BDRCPrefs.getInstance().getConnectionTimeout());
			connection.setConnectTimeout(BDRCPrefs.getInstance().getConnectionTimeout());

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("PUT");
			
			connection.setRequestProperty("Connection", "Keep-Alive");

			// The body is exactly the chunk's bytes, with no multipart wrapping, as the presigned
			// URL expects.
			DataOutputStream  dos = new DataOutputStream(connection.getOutputStream());
			    
            dos.write(chunk);
				
            dos.flush();
            dos.close();
            
			// This status is what doUpload compares with SUCCESS, FORBIDDEN and BAD_REQUEST.
			response.responseCode = connection.getResponseCode();
			response.responseMsg = connection.getResponseMessage();
			
			connection.disconnect();
			
			}
		catch (MalformedURLException mue)
			{
			}
		catch (SocketTimeoutException ste)
			{
			throw ste;
			}
		catch (IOException ioe)
			{
			response.responseCode = BDRCResponse.IO_EXCEPTION;
			response.responseMsg = ioe.getMessage(); 
			ioe.printStackTrace();
			}
		}


	/**
	 * This patch message is sent when the file is fully uploaded
	 */
	private void finishPatchRequest(int chunkNumber, long currentChunkSize, BDRCResponseFileUpload response)
		{
		try 
			{
			// Depends on doUpload having already rewritten urlString to the organization upload
			// URL.
			URIBuilder builder = new URIBuilder(urlString);
			
			List<NameValuePair> params=new ArrayList<>();
			// Only the parent parameters go in the query; the flow fields travel in the multipart
			// body.
			params.add(new BasicNameValuePair("parent", (isProject? "project" : "workflow")));
			params.add(new BasicNameValuePair((isProject? "project_id" : "workflow_id"), this.parentId));
			
			builder.addParameters(params);
			final URL destination = builder.build().toURL();
			
			if (debug)
				{
				System.out.println("url=\n"+destination.toString());
				}
			
			HttpsURLConnection connection = (HttpsURLConnection)UriUtil.getConnection(destination);
			
			sendUploadPATCH(connection, chunkNumber, currentChunkSize, response);
			
			} 
		catch (Exception e) 
			{
			e.printStackTrace();
			}
		}

	/**
	 * Sends the form fields describing the uploaded file as a multipart PATCH.
	 * The response counts as a success only when it is a 204.
	 *
	 * @param connection
	 * @return
	 */
	private JSONObject sendUploadPATCH(final HttpsURLConnection connection, int chunkNumber, long currentChunkSize, final BDRCResponse response)
		{
		JSONObject responseJSON = null;
		try
			{
			// All headers and the method must be set before getOutputStream opens the connection.
			writeHeaders(connection);
				
			connection.setRequestProperty("Cache-Control", "no-cache");

			connection.setConnectTimeout(BDRCPrefs.getInstance().getConnectionTimeout());
		    // HttpURLConnection rejects PATCH with a ProtocolException unless it was added through
		    // allowMethods; that lands in the IOException handler as IO_EXCEPTION.
		    connection.setRequestMethod("PATCH");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			
			    DataOutputStream  dos = new DataOutputStream(connection.getOutputStream());
			    // The body opens with a boundary line. Each form field then writes its part
			    // followed by another boundary line, and a closing "--*****--" line ends the body.
			    dos.writeBytes("--"+boundary+lineEnd);
			    JSONObject formFieldsJSON = makeFormFields(dos, chunkNumber, currentChunkSize); 
			    if(debug && formFieldsJSON!=null) {
			    	System.out.println(formFieldsJSON);
			    }
			   
			    dos.writeBytes("--"+boundary+"--"+lineEnd);
			   
			    dos.flush();
			    dos.close();
			    
			    
			    response.responseCode = connection.getResponseCode();
			    response.responseMsg = connection.getResponseMessage();
			    // Only this step can set success after a normal upload; every PUT result leaves it
			    // false.
			    response.success = response.responseCode == BDRCResponseFileUpload.UPLOAD_SUCCESS? true : false;
			
			connection.disconnect();
			
			}
		catch (MalformedURLException mue)
			{
			}
		catch (IOException ioe)
			{
			response.responseCode = BDRCResponse.IO_EXCEPTION;
			response.responseMsg = ioe.getMessage(); 
			ioe.printStackTrace();
			}
		
		return responseJSON;
		}
	

	
	/**
	 * Builds the per-chunk GET query with the same flow values that makeFormFields later sends in
	 * the PATCH body.
	 */
	private void addQueryParameters(URIBuilder builder, int chunkNumber, long currentChunkSize)
		{

		List<NameValuePair> params=new ArrayList<>();
		params.add(new BasicNameValuePair("mimeType", "application/binary"));
		params.add(new BasicNameValuePair("onDuplicate", onDuplicate));
		
		// doUpload always passes 1 or more, so the chunk number is always sent from there.
		if (chunkNumber > 0) params.add(new BasicNameValuePair("flowChunkNumber", ""+chunkNumber));
		
		params.add(new BasicNameValuePair("flowChunkSize", Long.toString(chunkSize)));
		// An empty file gives a last chunk of 0 bytes, and then flowCurrentChunkSize is left out.
		if (currentChunkSize > 0) params.add(new BasicNameValuePair("flowCurrentChunkSize", Long.toString(currentChunkSize)));
		params.add(new BasicNameValuePair("flowTotalSize", Long.toString(fileSize)));
		params.add(new BasicNameValuePair("flowIdentifier", flowIdentifier));
		params.add(new BasicNameValuePair("flowRelativePath", envoyRelativePath));
		params.add(new BasicNameValuePair("flowFilename", filename));
		params.add(new BasicNameValuePair("flowTotalChunks", ""+numChunks));
	
		params.add(new BasicNameValuePair("description", "This file was uploaded from FensaZa Desktop"));
		
		params.add(new BasicNameValuePair("parent", (isProject? "project" : "workflow")));
		params.add(new BasicNameValuePair((isProject? "project_id" : "workflow_id"), this.parentId));

		builder.addParameters(params);
		}
	
	
	
	/**
	 * Records one chunk's request details, response message and elapsed milliseconds in the shared
	 * request cache.
	 */
	private void outputToEngineWindow(int chunkNumber, String responseMsg, long chunkTime)
		{
		try
			{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("type", "upload");
			jsonObj.put("chunkNumber", chunkNumber);
			jsonObj.put("totalChunks", numChunks);
			jsonObj.put("fileName", filename);
			jsonObj.put("fileSize", fileSize);
			jsonObj.put("uploadURL", urlString);
			
			JSONObject respObj = new JSONObject();
			respObj.put("response", responseMsg);
			
			String prettyResp = EnvoyAPI.prettyprintJson(respObj);
			// Tabs from the pretty-printer are turned into single spaces before caching.
			prettyResp = prettyResp.replaceAll("\t", " ");
		
			CloudAuthInfo.getInstance().writeToRequestCache(jsonObj, prettyResp, chunkTime);
			}
		catch (JSONException jse)
			{
			System.out.println("JSONException caught while caching a chunked upload request");
			jse.printStackTrace();
			}
		}
	
	/**
	 * Writes the multipart form fields sent with the final PATCH request... no file chunk data 
	 *
	 * @param dos
	 * @throws IOException
	 */
	private JSONObject makeFormFields(DataOutputStream dos, int chunkNumber, long currentChunkSize) throws IOException
	{
		JSONObject jsonObj = new JSONObject();
		// Echoes the opening boundary that sendUploadPATCH has already written to the stream.
		if(debug) System.out.print("--"+boundary+lineEnd);
		
		addFormField(dos, "mimeType", "application/binary", jsonObj);
		addFormField(dos, "onDuplicate", this.onDuplicate, jsonObj);
		
		addFormField(dos, "description", "This file was uploaded from FensaZa Desktop", jsonObj);
		
		// These fields match the query parameters except that the parent fields are omitted.
		addFormField(dos, "flowChunkNumber", ""+chunkNumber, jsonObj);
		addFormField(dos, "flowChunkSize", Long.toString(chunkSize), jsonObj);
		addFormField(dos, "flowCurrentChunkSize", Long.toString(currentChunkSize), jsonObj);
		addFormField(dos, "flowTotalSize", Long.toString(fileSize), jsonObj);
		addFormField(dos, "flowIdentifier", flowIdentifier, jsonObj);
		addFormField(dos, "flowRelativePath", envoyRelativePath, jsonObj); 
		addFormField(dos, "flowFilename", filename, jsonObj);
		addFormField(dos, "flowTotalChunks", ""+numChunks, jsonObj);
		
		return jsonObj;
		}
	
	
	
	/**
	 * jsonObj param is for debugging and param logging
	 * 
	 * @param dos
	 * @param name
	 * @param value
	 * @throws IOException
	 */
	private void addFormField(DataOutputStream  dos, String name, String value, JSONObject jsonObj) throws IOException
	{
		// Each part is a disposition header, a blank line, the UTF-8 value and CRLF, then a
		// boundary line that opens the next part.
		dos.writeBytes("Content-Disposition: form-data; name=\""+name+"\""+lineEnd);
		dos.writeBytes(lineEnd);
		dos.write(value.getBytes("UTF-8"));
		dos.writeBytes(lineEnd);
		
		dos.writeBytes("--"+boundary+lineEnd);
		try {
			// Put failures are ignored because the JSON copy only feeds the debug output.
			jsonObj.put(name, value);
		} catch (Exception e) {

		}
		if(debug) {
			System.out.println("Content-Disposition: form-data; name=\"" + name + "\"");
			System.out.println();
			System.out.println(value);
			System.out.println("--"+boundary);
		}
	}
	
	private void debugErrorResponse(HttpsURLConnection connection) {
		// No error body means nothing to print.
		if (connection.getErrorStream() == null) return;
		String line;

		String errorStream = "";
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
			while ((line = rd.readLine()) != null) {
				// Lines are joined without separators, so the printed error body loses its line
				// breaks.
				errorStream += line;
			}
		
			System.out.println("errorStream: " + "\n"+errorStream);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void writeHeaders(HttpsURLConnection connection)
		{
		connection.setRequestProperty("Connection", "Keep-Alive");
		// Streams the PATCH body with HTTP chunked transfer encoding in pieces of chunkSize bytes,
		// instead of buffering the whole body first.
		connection.setChunkedStreamingMode(chunkSize);
		connection.setRequestProperty("Authorization", "Bearer "+jwt);
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
		}
	
	/**
	 * Adds methods to the static list HttpURLConnection accepts, by writing its static final
	 * methods field through sun.misc.Unsafe. The LinkedHashSet keeps the existing order and drops
	 * names already present. Any reflection failure is rethrown as IllegalStateException.
	 */
	public static void allowMethods(String... methods) {
	    try {
	        // The field is looked up on HttpURLConnection itself, so subclasses share the same
	        // list.
	        Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

	        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
	        unsafeField.setAccessible(true);
	        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
	        HttpURLConnection.getFollowRedirects(); // initializes the class, so its methods field is set
	        // Static field base and offset let Unsafe write the field despite its final modifier.
	        Object base = unsafe.staticFieldBase(methodsField);
	        long offset = unsafe.staticFieldOffset(methodsField);

	        // Reads the current array so methods added by earlier calls are kept. Example: calling
	        // allowMethods("PATCH") twice leaves one PATCH at the end.
	        String[] oldMethods = (String[]) unsafe.getObjectVolatile(base, offset);
	        Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
	        methodsSet.addAll(Arrays.asList(methods));
	        String[] newMethods = methodsSet.toArray(new String[0]);

	        // Swaps in the new array for every HttpURLConnection in the JVM.
	        unsafe.putObjectVolatile(base, offset, newMethods);
	    } catch (NoSuchFieldException | IllegalAccessException e) {
	        throw new IllegalStateException(e);
	    }
	}

	}
