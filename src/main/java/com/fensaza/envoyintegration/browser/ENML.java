/*
 * Shared constants for the browser: button labels, object type names, small integers, and empty
 * borders used as padding.
 */
package com.fensaza.envoyintegration.browser;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public interface ENML {

	String Add = "Add";
	String Cancel = "Cancel";
	String DummyId = "000";
	String File = "file";
	String Folder = "folder";
	String ForwardSlash = "/";
	String Open = "Open";
	String Project = "project";
	String Save = "Save";
	String Study = "study";
	String Workflow = "workflow";

	String StartHtml = "";
	String EndHtml = "";
	
	int EXTRACT_SINGLE_ELEMENT_SELECTED = 0;
	int MINUS_ONE = -1; 
	int ZERO = 0;
	
	float leftListWidthWeightRatio = 0.4F; // width ratio for the left pane
	
	int FIVE = 5;
	int TEN = 10;
	int TWO = 2;
	int THREE = 3;
	
	/**
	 * createEmptyBorder takes top, left, bottom, right, so this border pads 5 pixels on every side
	 * except the top.
	 */
	Border TOP_ZERO_ALLDIM_FIVE = BorderFactory.createEmptyBorder(ZERO, FIVE, FIVE, FIVE);
	Border ALL_DIM_TEN = BorderFactory.createEmptyBorder(TEN, TEN, TEN, TEN);
	Border ALL_DIM_FIVE = BorderFactory.createEmptyBorder(FIVE, FIVE, FIVE, FIVE);
	Border ALL_DIM_TWO = BorderFactory.createEmptyBorder(TWO, TWO, TWO, TWO);
	/**
	 * Pads only the top, by 10 pixels.
	 */
	Border TOP_TEN_ALLDIM_ZERO = BorderFactory.createEmptyBorder(TEN, ZERO, ZERO, ZERO);
	
	/**
	 * Fixed size of 80 by 30 pixels used for components.
	 */
	Dimension ComponentsDimension = new Dimension(80, 30);
}
