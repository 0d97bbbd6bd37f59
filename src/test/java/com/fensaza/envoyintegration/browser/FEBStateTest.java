/*
 * Checks the shared FEBState singleton against the cloud server the tests sign in to: fetching
 * organizations, the property-change events each selection setter fires, and that a second fetch
 * keeps the current selection. The second test drives TextValidator's key-release handling on a
 * text field, on the event thread.
 */
package com.fensaza.envoyintegration.browser;

import static com.fensaza.envoyintegration.browser.FEBTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import com.fensaza.cloudintegration.comms.CloudLoginPanelTest;
import com.fensaza.envoyintegration.BDRCGroup;
import com.fensaza.envoyintegration.BDRCOrganization;
import com.fensaza.envoyintegration.EnvoyGroup;
import com.fensaza.envoyintegration.EnvoyProject;
import com.fensaza.envoyintegration.EnvoyWorkflow;
import com.fensaza.envoyintegration.comms.EnvoyAPI;
import com.treestar.lib.gui.text.FJTextField;

import standin.CloudTest;

/** FEBState's organizations and its selection events. */
public class FEBStateTest extends CloudTest {

	/**
	 * Signs in directly through EnvoyAPI rather than through the browser window, then expects
	 * exactly one organization and user id 101 from the server's data.
	 */
	@Test
	public void selectingLoadsTheChoiceAndTellsTheListeners() throws Exception {
		assertTrue(new EnvoyAPI().testLoginToEnvoy(EMAIL, PASSWORD));
		FEBState state = FEBState.getInstance();
		state.fetchUserOrganizations();
		assertEquals(Arrays.asList("Demo Lab"), names(state.getOrganizations()));
		assertEquals("101", state.getUserId());

		List<String> events = new ArrayList<>();
		// Each event is recorded as "propertyName newValue", so the list assertion below checks
		// both the order of the events and their values.
		state.registerForEvents(e -> events.add(e.getPropertyName() + " " + e.getNewValue()));
		BDRCOrganization org = state.getOrganizations().get(0);
		// Selecting the organization loads its projects, which is why the project names can be
		// read only after this call.
		state.setSelectedOrganization(org);
		assertEquals(Arrays.asList("Project A", "Project B"), names(org.getProjects()));

		EnvoyProject projectA = org.findProjectWithId("21");
		// Selecting a project fills its files and folders; containsAll is used because the project
		// listing holds more than these two.
		state.setSelectedProject(projectA);
		assertTrue(names(projectA.getFilesAndFolders()).containsAll(Arrays.asList("Panel 1", "sample1.fcs")));
		EnvoyWorkflow workflow = org.findWorkflowWithId("31");
		state.setSelectedWorkflow(workflow);
		assertEquals(Arrays.asList("sample2.fcs"), names(workflow.getFilesAndFolders()));
		EnvoyGroup group = new BDRCGroup(new JSONObject().put("id", "11").put("name", "Demo Group"), "1");
		state.setSelectedGroup(group);
		state.setSelectedFileOrFolder(projectA.getFiles().get(0));
		// The setter with false changes the selection without firing, which is why no event for
		// project 22 appears in the list below.
		state.setSelectedProject(org.findProjectWithId("22"), false);
		assertEquals(Arrays.asList("OrganizationSelected Demo Lab", "ProjectSelected Project A", "WorkflowSelected Gating run",
				"GroupSelected " + group, "FileSelected " + projectA.getFiles().get(0)), events);
		assertSame(group, state.getSelectedGroup());
		// The expected text reads getSelectedGroup after setGroup, so the check follows whatever
		// object setGroup left selected rather than the group built above.
		state.setGroup(group); // the group the API gives for it is the event's new value
		assertEquals("GroupSelected " + state.getSelectedGroup(), events.get(events.size() - 1));

		// fetched again, the selection is kept: the organization found again by id, the project and workflow taken over into it
		state.fetchUserOrganizations();
		BDRCOrganization again = state.getSelectedOrganization();
		assertEquals("1", again.getId());
		// Selecting the fetched organization again must not clear the project and workflow carried
		// over from before the fetch.
		state.setSelectedOrganization(again);
		assertEquals("22", state.getSelectedProject().getId());
		// assertSame shows the selected project is the instance inside the newly fetched
		// organization, not the one from the first fetch.
		assertSame(again.findProjectWithId("22"), state.getSelectedProject());
		assertEquals("31", state.getSelectedWorkflow().getId());
	}

	/**
	 * Runs through the event-thread helper in CloudLoginPanelTest because the field's text, caret
	 * and selection are Swing state.
	 */
	@Test
	public void theNameFieldKeepsCaretAndSelectionWhenNothingIsFiltered() throws Exception {
		FJTextField field = new FJTextField();
		TextValidator validator = new TextValidator();
		CloudLoginPanelTest.onEdt(() -> {
			field.setText("abcdef");
			field.setCaretPosition(3);
			field.replaceSelection("x"); // typed in the middle
			// After typing x at caret 3 the text is abcxdef and the caret is 4; the key release
			// must leave it there.
			validator.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_X, 'x'));
			assertEquals(4, field.getCaretPosition());
			field.select(1, 4); // selected with Shift held, then Shift released
			// Releasing Shift keeps the selection from 1 to 4 of abcxdef, which is bcx.
			validator.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
			assertEquals("bcx", field.getSelectedText());
			// Replacing bcx with - gives a-def; on release the validator drops the -, leaving
			// adef.
			field.replaceSelection("-"); // a filtered character is still dropped
			validator.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_MINUS, '-'));
			assertEquals("adef", field.getText());
			return null;
		});
	}
}
