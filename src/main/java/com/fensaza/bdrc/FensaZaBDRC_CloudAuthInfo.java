/*
 * Auth settings for the cloud connection. The timeout and retry count are read from and written to
 * the BDRCPrefs singleton, so every instance shares them. openLoginDialog first tries a silent
 * login with the username and password already held by the CloudAuthInfo singleton. It shows
 * EnvoyLoginDialog only when one of them is empty or that login fails.
 */
package com.fensaza.bdrc;

import com.bdrc.BDRC_API;
import com.bdrc.comms.BDRC_Response;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.fensaza.envoyintegration.comms.EnvoyLoginDialog;
import com.treestar.fensaza.engine.auth.fjcloud.CloudAuthInfo;

public class FensaZaBDRC_CloudAuthInfo extends FensaZa_CloudAuthInfo
{
	public int getConnectionTimeout() {
		return BDRCPrefs.getInstance().getConnectionTimeout();
	}	

	public int getMaxNumRetries() {
		return BDRCPrefs.getInstance().getMaxNumRetries();
	}

	public void setConnectionTimeout(int newTimeout) {
		BDRCPrefs.getInstance().setConnectionTimeout(newTimeout);
	}
	
	 public boolean openLoginDialog ()
	 {  	
		// see if previous user name and password are still correct and skip dialog if that is the case
		CloudAuthInfo authInfo =  CloudAuthInfo.getInstance();
		String user = authInfo.getUsername();
		String pass = authInfo.getPassword();
		// Both stored values must be non-null and non-empty for the silent attempt, and a failed
		// attempt falls through to the dialog.
		if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
			BDRC_API api = new EnvoyAPI (EnvoyUtil.createBDRC_State());
			BDRC_Response response = api.submitUserPassLoginRequestToCloud(user, pass);
			if (response.success)
				return true;
		}
		 
	      final EnvoyLoginDialog loginDialog = new EnvoyLoginDialog();
	      authInfo.resetUserMessage();
	      loginDialog.setVisible(true);   
	      // After the modal dialog has closed, the result is true when the singleton's cloud error
	      // code is null or empty.
	      return authInfo.getCloudErrorCode() == null || authInfo.getCloudErrorCode().isEmpty();
	 }
	
}
