/*
 * Extends BDRC_API so that a downloaded file ending in .acs is unzipped and the result opened as a
 * workspace in a new FJApplication. It also offers a static helper that copies a local file to the
 * path BDRCUriManager gives for an object, so that object need not be downloaded.
 */
package com.fensaza.envoyintegration.comms;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_State;
import com.bdrc.comms.BDRC_Response;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.bdrc.util.BDRC_Utility;
import com.fensaza.bdrc.FensaZaBDRC_CloudAuthInfo;
import com.fensaza.envoyintegration.BDRCUriManager;
import com.treestar.fensaza.application.workspace.manager.FJApplication;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class EnvoyAPI extends BDRC_API {

	/**
	 * Always uses a fresh FensaZaBDRC_CloudAuthInfo, whose settings come from the BDRCPrefs
	 * singleton.
	 */
	public EnvoyAPI(BDRC_State bdrcState) {
		super (new FensaZaBDRC_CloudAuthInfo(), bdrcState);
		
	}
	
	 @Override
	 public BDRC_Response downloadFile(BDRC_File file) {
		 BDRC_Response response = super.downloadFile(file);
		 File result = response == null ? null : response.getDownloadedFile();
		 // The .acs test is case-insensitive, so "DATA.ACS" also qualifies. A null response, a
		 // response with no downloaded file, or any other file name returns the response
		 // unchanged.
		 if (result != null && result.getName().toLowerCase().endsWith (".acs")) {
			 	URI acsURI = null;
				try {
					File acsFile = BDRC_Utility.unzipFile (result, null);
					acsURI=acsFile.toURI();
				}
				catch (Exception e) { e.printStackTrace();}
				// If unzipping threw, the stack trace is printed and the original response is
				// returned without opening anything.
				if (acsURI == null)
					return response;
				
				String[] args = { "open", "sesame" };
				FJApplication  fjApp = new FJApplication(args);
				fjApp.openWorkspace(acsURI);
		 }
		 return response;
	 }

	/**
	 * Copy file to local cache, thus avoiding a download. 
	 */
	public static void cacheFile (File file, AbstractBDRC_Object bdrcObj) {
		String localFile = BDRCUriManager.getLocalUnpackingFile(bdrcObj);
		File cacheFile = new File(localFile);
		// An existing cache file is left untouched. Otherwise missing parent folders are created,
		// and a failed copy is printed, not thrown.
		if (cacheFile.exists())
			return;
		cacheFile.getParentFile().mkdirs();
		try {
			Files.copy(file.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
