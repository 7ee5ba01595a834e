package com.zennotec.cp.sys.rm;

/**
 * Service through which other bundles make every logged-in control app open its editors.
 */
public interface IPPControl {

	/**
	 * Makes every logged-in control app open its navigation editor.
	 */
	public void showNavigationEditor();

	/**
	 * Makes every logged-in control app open its screen editor at the given screen.
	 */
	public void showScreenEditor(String screenID);
}
