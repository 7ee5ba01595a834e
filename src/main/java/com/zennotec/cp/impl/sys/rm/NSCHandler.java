/*
 * Handles remote messages on the NSC topic. processMessage wraps handleMessage, which reads one
 * action byte from the message input and dispatches to a private action method; that method reads
 * any further arguments from the same stream. Actions either trigger panel identification through
 * the KShell service, or begin a response message on the NSC_ANS topic and write a debug archive,
 * a memory report string or a used-memory figure into it. Any failure is turned into an
 * RMException with an error code, which processMessage hands to RemoteAccess as an error response.
 */
package com.zennotec.cp.impl.sys.rm;

import com.zennotec.cp.app.shell.KShell;
import com.prosyst.mprm.net.message.Channel;
import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.MessageHandler;
import com.prosyst.mprm.net.message.Packet;
import com.prosyst.util.pcommands.PluggableCommands;
import com.prosyst.util.process.TerminalMonitoredProcess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class NSCHandler implements MessageHandler {
    public static final String MESSAGE_TOPIC = "NSC";
    public static final String MESSAGE_RESP_TOPIC = "NSC_ANS";

    // Action IDs
    public static final byte IDETIFY_PANEL_ACTION = 1;
    public static final byte IDETIFY_PANEL_DURATION_ACTION = 2;
    public static final byte RETRIEVE_DEBUG_FILE_ACTION = 3;
    public static final byte RETRIEVE_MEM_INFO_ACTION = 4;
    public static final byte RETRIEVE_USED_MEMEORY_ACTION = 5;

    /**
     * getMemInfo uses this to look up the pluggable command service; after clear it is null, and
     * getMemInfo then returns its failure string.
     */
    protected BundleContext bc = null;
    /**
     * Used by processMessage to send error responses.
     */
    protected RemoteAccess remoteAccess = null;
    
    
    public NSCHandler(BundleContext bc, RemoteAccess remoteAccess) {
        this.bc = bc;
        this.remoteAccess = remoteAccess;
    }
    
    /**
     * Drops both references; processMessage dereferences them, so the handler should not process
     * messages after this.
     */
    public void clear() {
        this.bc = null; 
        this.remoteAccess = null;
    }
    
    public void openChannel(Connection connection, Channel channel) { }

    
    /**
     * Entry point that never throws. An RMException keeps its own error code in the error
     * response; any other exception produces the generic error response.
     */
    public void processMessage(Connection connection, Message message, Packet response) {
        if (Logger.isDebugOn()) {
            Logger.debug("[NSCHandler] [" + connection.getURL() + "] Proccess NEW message...");
        }
        try {
            handleMessage(connection, message, response); 
        } catch (RMException rme) {
            Logger.error("[NSCHandler] [" + connection.getURL() + "] Failed to handle message! Reason: " + rme.getMessage() + ". Error code " + rme.getErrorCode(), rme);
            remoteAccess.sendErrorResponse(response, rme);
        } catch (Exception e) {
            Logger.error("[NSCHandler] [" + connection.getURL() + "] Failed to handle message! Reason: " + e.getMessage(), e);
            remoteAccess.sendErrorResponse(response);
        } finally {
            if (Logger.isDebugOn()) {
                Logger.debug("[NSCHandler] [" + connection.getURL() + "] FINISHED process message.");
            }
        }
    }
    
    

    /**
     * Rewraps errors with the action number. An RMException keeps its code, and anything else
     * becomes GENERAL_ERROR_CODE. For example, action 9 gives "Unknown action." with
     * BAD_ARGUMENTS_ERROR_CODE, which is rethrown as "Failed to process message for action 9.
     * Reason: Unknown action." and still carries code 102.
     */
    public void handleMessage(Connection connection, Message message, Packet response) throws RMException {
        DataInputStream in = message.getInput();
        if (in == null) {
            throw new RMException("Failed to get DataInputStream from message!", RMException.GENERAL_ERROR_CODE);
        }

        byte action = 0;
        try {
            // A message with no bytes fails here with BAD_ARGUMENTS_ERROR_CODE before any
            // dispatch.
            action = in.readByte();
        } catch (Exception e) {
            throw new RMException("Failed to read action byte!", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }

        if (Logger.isDebugOn()) {
            Logger.debug("[NSCHandler] handleMessage(" + action + ")...");
        }

        try {
            switch (action) {
            case IDETIFY_PANEL_ACTION:
                identifyPanel(in);
                break;
            case IDETIFY_PANEL_DURATION_ACTION:
                identifyPanelDuration(in);
                break;
            case RETRIEVE_DEBUG_FILE_ACTION:
                retrieveDebugLogFiles(in, response);
                break;
            case RETRIEVE_MEM_INFO_ACTION:
                retrieveMemInfo(in, response);
                break;
            case RETRIEVE_USED_MEMEORY_ACTION:
                retrieveUsedMemory(in, response);
                break;
            default:
                throw new RMException("Unknown action.", RMException.BAD_ARGUMENTS_ERROR_CODE);
            }
        } catch (RMException rme) {
            throw new RMException("Failed to process message for action " + action + ". Reason: " + rme.getMessage(), rme.getErrorCode());
        } catch (Exception e) {
            throw new RMException("Failed to process message for action " + action + ". Reason: " + e.getMessage(), RMException.GENERAL_ERROR_CODE);
        }
    }
    
    /**
     * Takes no arguments beyond the action byte.
     */
    private void identifyPanel(DataInputStream in) throws RMException {
        if (Logger.isDebugOn()) {
            Logger.debug("[NSCHandler] identifyPanel()");
        }
        // The service is looked up on every call, so an absent service fails the action with
        // ACTION_FAILED_ERROR_CODE instead of failing at construction.
        KShell shell = Activator.getKShellService();
        if (shell == null) {
            throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
        }
        
        shell.identifyPanel();
    }
    
    private void identifyPanelDuration(DataInputStream in) throws RMException {
        int duration;
        try {
            // Reads a 4-byte big-endian int that follows the action byte and passes it to KShell
            // as is.
            duration = in.readInt();
        } catch (Exception e) {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if (Logger.isDebugOn()) {
            Logger.debug("[NSCHandler] identifyPanelDuration(" + duration + ")");
        }
        KShell shell = Activator.getKShellService();
        if (shell == null) {
            throw new RMException("KShell service is not available", RMException.ACTION_FAILED_ERROR_CODE);
        }
        shell.identifyPanel(duration);
    }
    
    private void retrieveDebugLogFiles(DataInputStream in, Packet response) throws RMException {
        if (Logger.isDebugOn()) {Logger.debug("[NSCHandler] retrieveDebugLogFiles()");}
        
        // The default path can be overridden by the system property. The script writes the archive
        // there, and the archive is streamed back, then deleted in the finally block.
        String debugLogFile = System.getProperty("bje.cp.debuglogs.file", "/dynamic/bjestorage/debug-info.tgz");
        // Runs before the response message is begun, so a script failure throws with nothing to
        // cancel.
        createDebugLogFile(debugLogFile);
        
        Message responseMessage = null;
        try {
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            
            DataOutputStream out = responseMessage.getOutput();
            sendDebugLogFile(debugLogFile, out);
        } catch (RMException rme) {
            // Cancels the begun response, which is still null if beginMessage itself failed,
            // before rethrowing.
            cancelResponseMessage(responseMessage);
            throw rme;
        } catch (Exception e) {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        } finally {
            // Delete debug log file, don't keep it.
            try {
                File file = new File(debugLogFile);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                Logger.error("[NSCHandler] Failed to delete debug log file: " + debugLogFile, e);
            }
        }       
    }
    
    private void retrieveMemInfo(DataInputStream in, Packet response) throws RMException {
        if (Logger.isDebugOn()) {Logger.debug("[NSCHandler] retrieveMemInfo()");}
        
        String memInfo = getMemInfo();

        Message responseMessage = null;
        try {
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            
            DataOutputStream out = responseMessage.getOutput();
            // writeUTF writes a 2-byte length and then modified UTF-8. Text longer than 65535
            // encoded bytes throws, which becomes ACTION_FAILED_ERROR_CODE.
            out.writeUTF(memInfo);
        } catch (Exception e) {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }       
    }
    
    private void retrieveUsedMemory(DataInputStream in, Packet response) throws RMException {
        if (Logger.isDebugOn()) {Logger.debug("[NSCHandler] retrieveUsedMemory()");}
        
        int gcCount = 2;
        try {
            gcCount = in.readInt();
        } catch (Exception e) {
            throw new RMException("Failed to read gcCount!", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        
        // Sampling, including the forced collections, happens before the response message is
        // begun.
        long usedMemory = getUsedMemory(gcCount);

        Message responseMessage = null;
        try {
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            
            DataOutputStream out = responseMessage.getOutput();
            // The result is written as an 8-byte big-endian long, in bytes.
            out.writeLong(usedMemory);
        } catch (Exception e) {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }       
    }
    
    /**
     * Takes max(gcCount, 1) samples, each after System.gc, and keeps the smallest. For gcCount 3,
     * the first sample and two loop samples of 5,000,000, 4,200,000 and 4,300,000 bytes return
     * 4,200,000. A zero or negative count takes one sample.
     */
    private long getUsedMemory(int gcCount) {
        long used = getUsedMemory0();
        for (int i=0; i<gcCount-1; i++) {
            long sample = getUsedMemory0();
            if (sample<used) {
                used=sample;
            }
        }
        return used;
    }
    
    private long getUsedMemory0() {
        // gc is only a request to the JVM. The result is total heap minus free heap at that
        // instant.
        System.gc();
        long t=Runtime.getRuntime().totalMemory();
        long f=Runtime.getRuntime().freeMemory();
        return t-f;
    }
    
    private String getMemInfo() {
        // The LDAP filter matches services whose group property is mgui. If several match, only
        // the first reference returned is used.
        String filter = "(group=mgui)";
        try {
            ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), filter);
            // Returns a placeholder instead of throwing, so the caller still sends a response
            // carrying this text.
            if (refs == null || refs.length<=0) {
                return "<no mgui.info>";
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(bout);
            
            PluggableCommands plug=(PluggableCommands)bc.getService(refs[0]);
            try {
                plug.executeCommand("mem", new String[]{}, out);            
            } finally {
                // The service is released even if the command throws.
                bc.ungetService(refs[0]);
            }
            // Closing flushes the PrintStream before its bytes are read out.
            out.close();
            // Decodes with the platform default charset.
            return new String(bout.toByteArray());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "<failed mgui.info>";
    }
    
    /**
     * Null-safe, and it swallows errors from cancel so that the original failure is the one that
     * propagates.
     */
    private void cancelResponseMessage(Message responseMessage) {
        try {
            if (responseMessage != null) {
                responseMessage.cancel();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    
    /**
     * Runs the script with the output path as its argument and blocks in waitFor until it ends.
     * Only an exception fails this step; whether the file exists is checked later by
     * sendDebugLogFile.
     */
    private void createDebugLogFile(String debugLogFile) throws RMException {
        if (Logger.isDebugOn()) {Logger.debug("[NSCHandler] createDebugLogFile(" + debugLogFile + ")");}
        try {
        	System.out.println("TODO: DELME [NSCHandler] START proccess...");
            String[] args = {"/static/scripts/cp-debug.sh", debugLogFile};
            
            TerminalMonitoredProcess process = new TerminalMonitoredProcess(args, 50L, true, null);
            process.waitFor();
            
            System.out.println("TODO: DELME [NSCHandler] FINISHED proccess.");
        } catch (Exception e) {
            throw new RMException("Failed to create debug log files. Reason: " + e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    /**
     * Copies the raw file bytes to the response with no length prefix written here. A missing file
     * fails with ACTION_FAILED_ERROR_CODE before anything is written.
     */
    private void sendDebugLogFile(String debugLogFile, DataOutputStream out) throws RMException {
        if (Logger.isDebugOn()) {Logger.debug("[NSCHandler] sendDebugLogFile(" + debugLogFile + ")");}

        // send the debug log file as the response
        final int BUFFER_SIZE = 2048;
        byte[] data = new byte[BUFFER_SIZE];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(debugLogFile));
        } catch (FileNotFoundException fnfe) {
            throw new RMException("Debug log file not exist: '" + debugLogFile + ".", RMException.ACTION_FAILED_ERROR_CODE); 
        }
        
        // Wraps the message output but is never closed, only flushed in finally, so buffered bytes
        // reach out even when the copy fails.
        BufferedOutputStream bos = new BufferedOutputStream(out, BUFFER_SIZE);
        try {
            int count;
            // The last chunk may be short, so only count bytes are written. A 5000-byte file goes
            // out as 2048, 2048 and 904.
            while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                bos.write(data, 0, count);
            }
        } catch (Exception e) {
            throw new RMException("Failed to send debug log file. " + e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        } finally {
            try {
                bos.flush();
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace(); 
            }            
        }
    }
}
