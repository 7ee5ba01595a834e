package com.zennotec.cp.impl.sys.rm;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.automation.SequenceManipulator;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.utils.CurrentTime;
import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;

/**
 * Handles "SHELL" messages. The first byte picks the action and its arguments follow. Only
 * GET_CURRENT_SCREEN, GET_FREE_SPACE and CALCULATE_WIDTH read or write the response, and any reply
 * goes out under MESSAGE_RESP_TOPIC. Error codes used here: 100 general, 102 unreadable arguments,
 * 103 unsupported action, 104 service unavailable or reply failure.
 */
public class ShellHandler extends BaseHandler {
	public static final String MESSAGE_TOPIC = "SHELL";

	public static final String MESSAGE_RESP_TOPIC = "SHELL_ANS";

	/**
	 * The action values below are wire codes shared with the remote side, so existing numbers must
	 * not be changed or reused.
	 */
	public static final byte SHOW_ACTION = 1;

	public static final byte GOTO_WELLCOME_SCREEN_ACTION = 2;

	public static final byte GOTO_SCREEN_ACTION = 3;

	public static final byte GET_CURRENT_SCREEN_ACTION = 4;

	public static final byte MOUSE_PRESS_ACTION = 5;

	public static final byte MOUSE_RELEASE_ACTION = 6;

	public static final byte MOUSE_TOUCH_ACTION = 7;

	public static final byte MOUSE_MOVE_ACTION = 8;

	public static final byte CALCULATE_WIDTH_ACTION = 9;

	public static final byte SET_DATE_TIME_LAPSE_ACTION = 10;

	public static final byte IDETIFY_PANEL_ACTION = 11;

	public static final byte IDETIFY_PANEL_DURATION_ACTION = 12;

	public static final byte GET_FREE_SPACE_ACTION = 13;

	public static final byte SHUTDOWN_ACTION = 14;

	public ShellHandler(BundleContext bc, RemoteAccess remoteAccess) {
		super(bc, remoteAccess);
	}

	public void handleMessage(Connection connection, Message message, Packet response) throws RMException {
		DataInputStream in = message.getInput();
		if (in == null) {
			throw new RMException("[ShellHandler] Failed to get DataInputStream from message!", RMException.GENERAL_ERROR_CODE);
		}
		// read protocol data
		byte action = 0;
		try {
			// The action byte must be read before anything else, because every handler reads its
			// own arguments from the same stream right after it.
			action = in.readByte();
		} catch (Exception e) {
			throw new RMException("[ConfigurationHandler] Failed to read action byte!", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		// The isDebugOn guard skips building the message string when debug logging is off.
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] handleMessage(" + action + ")...");
		}
		// invoke correspondent method
		try {
			switch (action) {
				case SHOW_ACTION: {
					show(in);
					break;
				}
				case GOTO_WELLCOME_SCREEN_ACTION: {
					goToWellcomeScreen(in);
					break;
				}
				case GOTO_SCREEN_ACTION: {
					goToScreen(in);
					break;
				}
				case GET_CURRENT_SCREEN_ACTION: {
					getCurrentScreen(in, response);
					break;
				}
				case MOUSE_PRESS_ACTION: {
					mousePress(in);
					break;
				}
				case MOUSE_RELEASE_ACTION: {
					mouseRelease(in);
					break;
				}
				case MOUSE_TOUCH_ACTION: {
					mouseTouch(in);
					break;
				}
				case MOUSE_MOVE_ACTION: {
					mouseMove(in);
					break;
				}
				case CALCULATE_WIDTH_ACTION: {
					calculateWidth(in, response);
					break;
				}
				case SET_DATE_TIME_LAPSE_ACTION: {
					setDateTimeLapse(in);
					break;
				}
				case IDETIFY_PANEL_ACTION: {
					identifyPanel(in);
					break;
				}
				case IDETIFY_PANEL_DURATION_ACTION: {
					identifyPanelDuration(in);
					break;
				}
				case GET_FREE_SPACE_ACTION: {
					getFreeSpace(in, response);
					break;
				}
				case SHUTDOWN_ACTION: {
					shutdown(in, response);
					break;
				}
				default: {
					throw new RMException("[ShellHandler] Not supported action: " + action, RMException.NOT_SUPPORTED_ERROR_CODE);
				}
			}
		} catch (RMException rme) {
			// Keeps the RMException's original error code and adds the action number to the
			// message.
			Logger.error("[ShellHandler] Failed to process message for action " + action, rme);
			throw new RMException("[ShellHandler] Failed to process message for action " + action + ". Reason: "
					+ rme.getMessage(), rme.getErrorCode());
		} catch (Exception e) {
			// Any other exception, such as a runtime failure inside a service call or a failed
			// cast, is reported with code 100.
			Logger.error("[ShellHandler] Failed to process message for action " + action, e);
			throw new RMException("[ShellHandler] Failed to process message for action " + action + ". Reason: "
					+ e.getMessage(), RMException.GENERAL_ERROR_CODE);
		}
	}

	/**
	 * Protocol: SHOW_ACTION
	 * Description: Request to show the Comfort Panel GUI
	 * Arguments: NONE
	 */
	private void show(DataInputStream in) throws RMException {
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] show()");
		}
		// invoke service
		KShell shell = Activator.getKShellService();
		// The service is looked up on every request, so one registered after startup is picked up
		// and one that is gone gives code 104.
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		shell.showComfortPanelGUI();
	}

	/**
	 * Protocol: GOTO_WELLCOME_SCREEN_ACTION
	 * Description: Request to show Well Come Screen on Comfort Panel
	 * Arguments: NONE
	 */
	private void goToWellcomeScreen(DataInputStream in) throws RMException {
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] goToWellcomeScreen()");
		}
		// no input arguments
		// invoke service
		final KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		// The welcome screen is shown on its own thread, so this handler returns without waiting
		// for it. A failure inside run() is never reported back to the sender.
		new Thread("RemoteAccessServer showWelcomeScreen thread") {
			public void run() {
				shell.showWelcomeScreen();
			}
		}.start();
		// write response message - nothing
	}

	/**
	 * Protocol: GOTO_SCREEN_ACTION
	 * Description: Request to show HMI screen on Comfort Panel
	 * Arguments:
	 * 1. application type
	 * 2. application id
	 */
	private void goToScreen(DataInputStream in) throws RMException {
		// read protocol data
		String appType = null;
		int appId = 0;
		try {
			// The read order is part of the protocol: a readUTF string (2-byte length prefix)
			// followed by a 4-byte int. getCurrentScreen writes its reply in the same order.
			appType = in.readUTF();
			appId = in.readInt();
		} catch (Exception e) {
			throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] goToScreen(" + appType + "," + appId + ")");
		}
		// invoke service
		final KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		// These final copies exist because the anonymous thread can only capture final locals.
		// appType and appId are assigned inside the try block, so they cannot be used directly.
		final String aType = appType;
		final int aId = appId;
		// Runs asynchronously, like goToWellcomeScreen. showScreen errors do not reach the caller.
		new Thread("RemoteAccessServer showScreen(" + aType + "," + aId + ") thread") {
			public void run() {
				shell.showScreen(aType, aId);
			}
		}.start();
		// write response message - nothing
	}

	/**
	 * Protocol: GET_CURRENT_SCREEN_ACTION
	 * Description: Request Application Info for current HMI screen
	 * Input Arguments: NONE
	 * Response Arguments:
	 * 1. application type
	 * 2. application id
	 */
	private void getCurrentScreen(DataInputStream in, Packet response) throws RMException {
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] getCurrentScreen()");
		}
		// invoke service
		KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		AppInfo appInfo = shell.getCurrentScreen();
		// A screen with no AppInfo is reported as an error, not as an empty reply.
		if (appInfo == null) {
			throw new RMException("KShell return null", RMException.ACTION_FAILED_ERROR_CODE);
		}
		String appType = appInfo.getApplicationType();
		int appId = appInfo.getApplicationId();
		// write response message
		Message responseMessage = null;
		try {
			// The reply is started only after all data has been gathered, so a failure earlier
			// leaves the response untouched.
			responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
			DataOutputStream out = responseMessage.getOutput();
			out.writeUTF(appType);
			out.writeInt(appId);
		} catch (Exception e) {
			// responseMessage is still null here when beginMessage itself threw.
			cancelResponseMessage(responseMessage);
			throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
		}
	}

	/**
	 * Protocol: MOUSE_PRESS_ACTION
	 * Description: Request to press mouse button on Comfort Panel
	 * Input Arguments:
	 * 1. X position
	 * 2. Y position
	 */
	private void mousePress(DataInputStream in) throws RMException {
		// read protocol data
		int xPos = 0;
		int yPos = 0;
		try {
			xPos = in.readInt();
			yPos = in.readInt();
		} catch (Exception e) {
			throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] mousePress(" + xPos + "," + yPos + ")");
		}
		// invoke service
		KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		// Unlike the screen actions, mouse calls run synchronously on the handler's thread.
		// Coordinates are passed through without range checks.
		shell.mousePress(xPos, yPos);
		// write response message - nothing
	}

	/**
	 * Protocol: MOUSE_RELEASE_ACTION
	 * Description: Request to release mouse button on Comfort Panel
	 * Input Arguments:
	 * 1. X position
	 * 2. Y position
	 */
	private void mouseRelease(DataInputStream in) throws RMException {
		// read protocol data
		int xPos = 0;
		int yPos = 0;
		try {
			xPos = in.readInt();
			yPos = in.readInt();
		} catch (Exception e) {
			throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] mouseRelease(" + xPos + "," + yPos + ")");
		}
		// invoke service
		KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		shell.mouseRelease(xPos, yPos);
		// write response message - nothing
	}

	/**
	 * Protocol: MOUSE_TOUCH_ACTION
	 * Description: Request to touch mouse on Comfort Panel
	 * Input Arguments:
	 * 1. X position
	 * 2. Y position
	 * 3. Press Time
	 */
	private void mouseTouch(DataInputStream in) throws RMException {
		// read protocol data
		int xPos = 0;
		int yPos = 0;
		int pressTime = 0;
		try {
			xPos = in.readInt();
			yPos = in.readInt();
			pressTime = in.readInt();
		} catch (Exception e) {
			throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] mouseTouch(" + xPos + "," + yPos + "," + pressTime + ")");
		}
		// invoke service
		KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		// pressTime is forwarded as received, with no check for zero or negative values.
		shell.mouseTouch(xPos, yPos, pressTime);
		// write response message - nothing
	}

	/**
	 * Protocol: MOUSE_MOVE_ACTION
	 * Description: Request to move mouse on Comfort Panel
	 * Input Arguments:
	 * 1. X position from
	 * 2. Y position from
	 * 3. X position to
	 * 4. Y position to
	 * 5. speed
	 */
	private void mouseMove(DataInputStream in) throws RMException {
		// read protocol data
		int xPos1 = 0;
		int yPos1 = 0;
		int xPos2 = 0;
		int yPos2 = 0;
		int speed = 0;
		try {
			xPos1 = in.readInt();
			yPos1 = in.readInt();
			xPos2 = in.readInt();
			yPos2 = in.readInt();
			// The five ints must arrive in this order: from-x, from-y, to-x, to-y, speed.
			speed = in.readInt();
		} catch (Exception e) {
			throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] mouseMove(" + xPos1 + "," + yPos1 + "," + xPos2 + "," + yPos2 + "," + speed + ")");
		}
		// invoke service
		KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		shell.mouseMove(xPos1, yPos1, xPos2, yPos2, speed);
		// write response message - nothing
	}

	/**
	 * Protocol: CALCULATE_WIDTH_ACTION
	 * Description: Request to calculate widget width (by label list, divided by dot ('.'), e.g -  controller1.device1.variables.var1 ) .
	 * Not implemented: always fails after parsing the labels.
	 * Input Arguments:
	 * 1. string with list of labels divided by dot ('.')
	 */
	private void calculateWidth(DataInputStream in, Packet response) throws RMException {
		// read protocol data
		String labelList = null;
		try {
			labelList = in.readUTF();
		} catch (Exception e) {
			throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] calculateWidth(" + labelList + ")");
		}
		StringTokenizer st = new StringTokenizer(labelList, ".");
		String[] labels = new String[st.countTokens()];
		int i=0;
		while (st.hasMoreTokens()) {
			labels[i] = st.nextToken();
			i++;
		}
		
		throw new RMException("Not implemented!", RMException.NOT_SUPPORTED_ERROR_CODE);
	}

	/**
	 * Protocol: SET_DATE_TIME_LAPSE_ACTION
	 * Description: Request to set Time Lapse factor.
	 * Period Timer, Sequence Manager and CurrentTime modules use this value for time calculations.
	 * Input Arguments:
	 * 1. time lapse factor
	 * Response Arguments: NONE
	 */
	private void setDateTimeLapse(DataInputStream in) throws RMException {
		// read protocol data
		int factor = 0;
		try {
			factor = in.readInt();
		} catch (Exception e) {
			throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		// validate arguments
		CurrentTime currentTime = CurrentTime.getInstance();
		// This check runs before any component is touched, so with time lapse disabled no time
		// factor changes at all.
		if (!currentTime.isEnabledTimeLapseMode()) {
			throw new RMException("Time Lapse Mode is not enabled in system settings", RMException.ACTION_FAILED_ERROR_CODE);
		}
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] setDateTimeLapse(" + factor + ")");
		}
		// invoke service
		PeriodicalTimer periodicalTimer = Activator.getPeriodicalTimer();
		SequenceManipulator sequenceManipulator = Activator.getSequenceManipulator();
		// Missing timer or sequence services are skipped silently, and CurrentTime is updated
		// regardless. The factor is passed on unchecked, including zero or negative values.
		if (periodicalTimer != null) {
			((ConfigManipulator) periodicalTimer).setTimeFactor(factor);
		}
		if (sequenceManipulator != null) {
			((ConfigManipulator) sequenceManipulator).setTimeFactor(factor);
		}
		// CurrentTime is updated last, so it changes only if both casts above succeeded.
		currentTime.setTimeFactor(factor);
		// write response message - nothing
	}

	/**
	 * Protocol: IDETIFY_PANEL_ACTION
	 * Description: Request to identify Comfort Panel.
	 * Input Arguments: NONE
	 * Response Arguments: NONE
	 */
	private void identifyPanel(DataInputStream in) throws RMException {
		// no input arguments
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] identifyPanel()");
		}
		// invoke service
		KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		shell.identifyPanel();
		// write response message - nothing
	}

	/**
	 * Protocol: IDETIFY_PANEL_DURATION_ACTION
	 * Description: Request to identify Comfort Panel for some time.
	 * Input Arguments:
	 * 1. duration
	 * Response Arguments: NONE
	 */
	private void identifyPanelDuration(DataInputStream in) throws RMException {
		// read protocol data
		int duration = 0;
		try {
			duration = in.readInt();
		} catch (Exception e) {
			throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
		}
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] identifyPanelDuration(" + duration + ")");
		}
		// invoke service
		KShell shell = Activator.getKShellService();
		if (shell == null) {
			throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		// The duration is forwarded unchecked. identifyPanel() without a duration is the separate
		// action 11.
		shell.identifyPanel(duration);
		// write response message - nothing
	}

	/**
	 * Protocol: GET_FREE_SPACE_ACTION
	 * Description: Request memory amount that can be used
	 * Input Arguments: NONE
	 * Response Arguments: 
	 * 1. memory amount in bytes
	 */
	private void getFreeSpace(DataInputStream in, Packet response) throws RMException {
		// no input arguments
		if (Logger.isDebugOn()) {
			Logger.debug("[ShellHandler] getFreeSpace()");
		}
		// invoke service
		FirmwareHandler firmwareHandler = Activator.getFirmwareHandler();
		if (firmwareHandler == null) {
			throw new RMException("FirmwareHandler service is not available", RMException.ACTION_FAILED_ERROR_CODE);
		}
		// getDynamicFreeSpace is scaled by 1024 to give bytes. The 1024L literal forces 64-bit
		// arithmetic. For example, 2,500,000 × 1024 = 2,560,000,000, which is past
		// Integer.MAX_VALUE but fits in the long.
		long freeSpace = firmwareHandler.getDynamicFreeSpace() * 1024L;
		// write response message
		Message responseMessage = null;
		try {
			responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
			DataOutputStream out = responseMessage.getOutput();
			out.writeLong(freeSpace);
		} catch (Exception e) {
			cancelResponseMessage(responseMessage);
			throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
		}
	}

	/**
	 * Protocol: SHUTDOWN_ACTION
	 * Description: Terminates the VM.
	 * Input Arguments: NONE
	 * Response Arguments: NONE
	 */
	private void shutdown(DataInputStream in, Packet response) throws RMException {
		// no input arguments
		if (Logger.isDebugOn()) {
			// System.exit below does not return, so no response is written and handleMessage never
			// completes for this request.
			Logger.debug("[ShellHandler] shutdown()");
		}
		// invoke service
		System.exit( 0 );
	}

}
