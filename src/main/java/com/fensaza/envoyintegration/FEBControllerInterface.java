package com.fensaza.envoyintegration;

import com.fensaza.envoyintegration.browser.FEB;
import com.fensaza.envoyintegration.browser.FEBState;

/**
 * The file browser's controller: the model, the window and the selections the window makes.
 */
public interface FEBControllerInterface {

	FEBState getModel();

	void selectOrganization(BDRCOrganization organization);

	void selectGroup(EnvoyGroup group);

	void selectProject(EnvoyProject project);

	void selectWorkflow(EnvoyWorkflow workflow);

	FEB getFrame();
}
