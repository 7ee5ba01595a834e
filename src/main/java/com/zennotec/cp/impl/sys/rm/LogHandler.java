package com.zennotec.cp.impl.sys.rm;

import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.Packet;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;

/**
 * This class packs the files of the CP error logs directory. 
 * The packed log files are passed to the control app as a stream.
 * This is done by specific control app request.
 * 
 *
 */
public class LogHandler extends BaseHandler {

	/* System property key for the error logs path */
	public static final String ERROR_LOGS_PATH_KEY = "bje.cp.errorlogs.path";
	public static final String DIR_SEPARATOR = "/";
	
	public static final int BUFFER_SIZE = 1024;
	
	/* MESSAGE TYPES */
	public static final String MESSAGE_TOPIC = "LOG";
	public static final String MESSAGE_RESP_TOPIC = "LOG_ANS";
					
	public LogHandler(BundleContext bc, RemoteAccess remoteAccess) {
		super(bc, remoteAccess);
	}

	/**
	 * Retrieves log archive as response
	 * 
	 * @throws RMException
	 */
	public void handleMessage(Connection connection, Message message, Packet response) throws RMException {
		
		if (Logger.isDebugOn()) {
			Logger.debug("[LogHandler] handleMessage...");
		}
		DataInputStream in = message.getInput();
		
		if (in == null) {
			throw new RMException("[LogHandler] Failed to get DataInputStream from message!",
					RMException.GENERAL_ERROR_CODE);
		}
				
		try {
			retrieveErrorLogFiles(in, response);			
		} catch (RMException rme) {
			// Keeps the error code of an RMException; any other failure is reported with code 100.
			throw new RMException("[LogHandler] Failed to process message. Reason: " + 
					rme.getMessage(), rme.getErrorCode());
		} catch (Exception e) {
			throw new RMException("[LogHandler] Failed to process message. Reason: " + 
					e.getMessage(), RMException.GENERAL_ERROR_CODE);
		}

	}

	private void retrieveErrorLogFiles(DataInputStream in, Packet response) throws RMException {
		if (Logger.isDebugOn()) {
			Logger.debug("[LogHandler] retrieveErrorLogFiles()");
		}
		
		Message responseMessage = null;
		
		try {
			
			//create message
			responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC); 
					
			DataOutputStream out = responseMessage.getOutput();
			
			//write error logs
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out));			
			
			// Falls back to the working directory when the property is unset.
			String errorLogsPath = System.getProperty(ERROR_LOGS_PATH_KEY, ".");
			
			// An empty destination puts top-level files at the archive root with no prefix.
			zipDir(zos, errorLogsPath, "");
			
			// Closing writes the zip directory and flushes the buffered stream into the response.
			// Without it the archive is incomplete.
			zos.close();
			
		} catch (RMException rme) {
			// Cancels the response so a partial archive is never sent.
			cancelResponseMessage(responseMessage);
			throw rme;
		} catch (Exception e) {
			cancelResponseMessage(responseMessage);
			throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
		}
	}	

	private void zipDir (ZipOutputStream zos, String dir2zip, String destDir) throws Exception {
		//if given arguments are not defined 
		if (dir2zip == null) {
			throw new Exception("Can not zip! Source dir is null");
		}
		if (destDir == null) {
			throw new Exception("Can not zip! Destination dir is null");
		}
		
		//if source dir not exists
		File zipDir = new File(dir2zip);
		if (!zipDir.exists()) {
			throw new Exception("Can not zip! Source dir " + dir2zip + " not exist");
		}
		
		// For example, destDir "old" gives the prefix "old/", so file a.log becomes entry
		// "old/a.log".
		String destPath = ""; 
		
		if (destDir.length() > 0) {
			destPath = destDir + LogHandler.DIR_SEPARATOR;
		}
		
		
		//get source dir content
		String [] dirList = zipDir.list();
		byte[] readBuffer = new byte[BUFFER_SIZE];
		int bytesIn = 0;
		
		//for every entry 
		for(int i=0; i<dirList.length; i++) {
			File f = new File(zipDir, dirList[i]);			
			
			//entry is folder
			if(f.isDirectory()) {
				
				//add folder path to every subfolder entry and zip it
				String filePath = f.getPath();				
				// Recursion carries the folder path into entry names. Empty folders produce no
				// entry, because only files are added.
				zipDir(zos ,filePath, destPath + f.getName());
			} else {
				
				//entry is file so setup FileInputStream with current entry.
				FileInputStream fis = new FileInputStream(f);						
				
				//setup the current file to ZipEntry name so when we unzip
				//the file will given the name 
				String destName = destPath + f.getName(); 
				
				ZipEntry anEntry = new ZipEntry(destName);
				zos.putNextEntry(anEntry);
				
				// The buffer is shared by all files in this folder. bytesIn is -1 at the end of
				// each file.
				while ((bytesIn = fis.read(readBuffer)) != -1) {			
					
					//generate compress file
					zos.write(readBuffer, 0, bytesIn);
				}				
				fis.close();
			}
		}
	}
	
}
