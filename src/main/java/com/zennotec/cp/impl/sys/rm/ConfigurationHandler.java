/*
 * Decodes configuration requests arriving over a remote management connection and carries them out
 * against the application manager, individual configurable applications and the configuration
 * manager. handleMessage reads one action byte and dispatches to a private method; that method
 * reads its own arguments from the same stream in a fixed order, performs the action and, for
 * queries, writes the answer into one response message under the CONF_ANS topic. Failures to read
 * arguments become BAD_ARGUMENTS errors, and missing services, missing targets and downstream
 * failures become ACTION_FAILED errors. handleMessage then rewraps every error with the action
 * code. The only mutable instance state is the update start time, shared by the update-started and
 * update-finished actions.
 */
package com.zennotec.cp.impl.sys.rm;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.prosyst.mprm.net.message.Connection;
import com.prosyst.mprm.net.message.Message;
import com.prosyst.mprm.net.message.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Inherits the bundle context and the remoteAccess object from BaseHandler, along with
 * cancelResponseMessage. importProject relies on the inherited remoteAccess to deactivate remote
 * access before a project import.
 */
public class ConfigurationHandler
    extends BaseHandler
{
    /*
     * The topic for message
     */
    public static final String MESSAGE_TOPIC = "CONF";

    /*
     * The topic for response message
     */
    public static final String MESSAGE_RESP_TOPIC = "CONF_ANS";

    /*
     * The action codes
     */
    public static final byte CREATE_APPLICATION_ACTION          = 1;
    /**
     * Each code is the first byte of an incoming message and selects one case in handleMessage.
     * There is no case for 11, so that byte falls through to the not-supported default.
     */
    public static final byte DESTROY_APPLICATION_ACTION         = 2;
    public static final byte LIST_APPLICATIONS_ACTION           = 3;
    public static final byte LIST_APPLICATIONS_FILTER_ACTION    = 4;
    public static final byte SET_CONFIGURATION_ACTION           = 5;
    public static final byte GET_CONFIGURATION_ACTION           = 6;
    public static final byte SET_PROPERTY_ACTION                = 7;
    public static final byte GET_PROPERTY_ACTION                = 8;
    public static final byte RESET_ALL_ACTION                   = 9;
    public static final byte SEND_PROJECT_ZIP_ACTION            = 10;
    public static final byte GET_PROJECT_ZIP_ACTION             = 12;
    public static final byte UPDATE_OS_IMAGE_FILE_ACTION        = 13;
    public static final byte UPDATE_OS_IMAGE_LOCATION_ACTION    = 14;
    public static final byte GET_FULL_STATE_ACTION              = 15;
    public static final byte GET_STATE_PROPERTY_ACTION          = 16;
    public static final byte SAVE_CONFIG_ACTION                 = 17;
    public static final byte INSERT_CONFIG_NODE_ACTION          = 18;
    public static final byte SET_CONFIG_NODE_ACTION             = 19;
    public static final byte DELETE_CONFIG_NODE_ACTION          = 20;

    /**
     * Codes 21 to 25 carry no arguments after the action byte and write no response payload. Their
     * handlers only trigger a configuration manager call or an update event.
     */
    public static final byte LOCALIZATION_UPDATED_ACTION        = 21;
    public static final byte RESOURCES_UPDATED_ACTION           = 22;
    public static final byte RESET_CONFIGURATIONS_ACTION        = 23;
    public static final byte UPDATE_STARTED_ACTION              = 24;
    public static final byte UPDATE_FINISHED_ACTION             = 25;


    /**
     * Separator handed to ConfigUtils.pathToTree whenever a client path is split into the String[]
     * node path that the configurable and state-tree lookups expect.
     */
    private static final String PATH_DELITER = ".";

    /**
     * Boolean.getBoolean is true only when the named system property exists and equals "true",
     * ignoring case. Because it is read once at class initialisation, changing the property later
     * has no effect on the timing output.
     */
    private static final boolean PERFORMANCE_DEBUG = Boolean.getBoolean("bje.cp.rm.performance.debug");

    /**
     * Set when UPDATE_STARTED_ACTION is handled and read when UPDATE_FINISHED_ACTION is handled,
     * for timing output only. If a finished message arrives without an earlier started message,
     * the field is still 0, and the printed duration equals the current epoch milliseconds.
     */
    private long updateStartTime;

    /**
     * Holds no state of its own beyond what BaseHandler keeps. The service lookups used by every
     * action go through static Activator accessors at call time, so a service can appear or
     * disappear between messages.
     */
    public ConfigurationHandler(BundleContext bc, RemoteAccess remoteAccess)
    {
        super(bc, remoteAccess);
    }

    /*
     * Handle the message
     */
    public void handleMessage(Connection connection, Message message, Packet response) throws RMException
    {
        // The action byte and all arguments share this stream. Each handler must read exactly its
        // own fields in the documented DST order, otherwise later fields are misread.
        DataInputStream in = message.getInput();
        if(in == null)
            throw new RMException("[ConfigurationHandler] Failed to get DataInputStream from message!", RMException.GENERAL_ERROR_CODE);
        byte action = 0;
        try
        {
            action = in.readByte();
        }
        catch(Exception e)
        {
            // An empty message, where readByte hits end of stream, is reported as bad arguments
            // rather than as an unknown action.
            throw new RMException("[ConfigurationHandler] Failed to read action byte!", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }

        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] handleMessage(" + action + ")...");

        try
        {
            // Each case delegates to one private handler. Only the RESET_ALL, RESOURCES_UPDATED,
            // RESET_CONFIGURATIONS and UPDATE_FINISHED cases add timing around the call, and that
            // timing is printed only when PERFORMANCE_DEBUG is set.
            switch(action)
            {
                case CREATE_APPLICATION_ACTION :
                    createApplication(in);
                    break;
                case DESTROY_APPLICATION_ACTION :
                    destroyApplication(in);
                    break;
                case LIST_APPLICATIONS_ACTION :
                    listApplications(in, response);
                    break;
                case LIST_APPLICATIONS_FILTER_ACTION :
                    listApplicationsWithFilter(in, response);
                    break;
                case SET_CONFIGURATION_ACTION :
                    setConfiguration(in);
                    break;
                case GET_CONFIGURATION_ACTION :
                    getConfiguration(in, response);
                    break;
                case SET_PROPERTY_ACTION :
                    setProperty(in);
                    break;
                case GET_PROPERTY_ACTION :
                    getProperty(in, response);
                    break;
                case RESET_ALL_ACTION :
                {
                    long time = 0;
                    if(PERFORMANCE_DEBUG)
                    {
                        time = System.currentTimeMillis();
                        System.out.println("Reset All starting at " + new Date());
                    }
                    resetAll(in);
                    if(PERFORMANCE_DEBUG)
                    {
                        time = System.currentTimeMillis() - time;
                        System.out.println("Reset All performed for " + time + "ms");
                    }
                    break;
                }
                case SEND_PROJECT_ZIP_ACTION :
                    sendProjectZIP(in, response);
                    break;
                case GET_PROJECT_ZIP_ACTION :
                    getProjectZIP(in, response);
                    break;
                case UPDATE_OS_IMAGE_FILE_ACTION :
                    updateOSImageFile(in);
                    break;
                case UPDATE_OS_IMAGE_LOCATION_ACTION :
                    updateOSImageLocation(in);
                    break;
                case GET_FULL_STATE_ACTION :
                    getFullState(in, response);
                    break;
                case GET_STATE_PROPERTY_ACTION :
                    getStateProperty(in, response);
                    break;
                case SAVE_CONFIG_ACTION :
                    saveConfig(in, response);
                    break;
                case INSERT_CONFIG_NODE_ACTION :
                    insertConfigNode(in);
                    break;
                case SET_CONFIG_NODE_ACTION :
                    setConfigNode(in);
                    break;
                case DELETE_CONFIG_NODE_ACTION :
                    deleteConfigNode(in);
                    break;
                case LOCALIZATION_UPDATED_ACTION :
                    localizationUpdated(in);
                    break;
                case RESOURCES_UPDATED_ACTION :
                {
                    long time = 0;
                    if(PERFORMANCE_DEBUG)
                    {
                        time = System.currentTimeMillis();
                        System.out.println("Resources Updated starting at " + new Date());
                    }
                    resourcesUpdated(in);
                    if(PERFORMANCE_DEBUG)
                    {
                        time = System.currentTimeMillis() - time;
                        System.out.println("Resources Updated performed for " + time + "ms");
                    }
                    break;
                }
                case RESET_CONFIGURATIONS_ACTION :
                {
                    long time = 0;
                    if(PERFORMANCE_DEBUG)
                    {
                        time = System.currentTimeMillis();
                        System.out.println("Reset Configurations starting at " + new Date());
                    }
                    resetConfigurations(in);
                    if(PERFORMANCE_DEBUG)
                    {
                        time = System.currentTimeMillis() - time;
                        System.out.println("Reset Configurations performed for " + time + "ms");
                    }
                    break;
                }
                case UPDATE_STARTED_ACTION :
                    // The timestamp is taken before updateStarted runs, so the reported update
                    // duration includes the time to deliver the started event.
                    updateStartTime = System.currentTimeMillis();
                    updateStarted(in);
                    break;
                case UPDATE_FINISHED_ACTION :
                    updateFinished(in);
                    if(PERFORMANCE_DEBUG)
                    {
                        long time = System.currentTimeMillis() - updateStartTime;
                        System.out.println("RM: Project UPDATED performed for " + time + "ms");
                    }
                    break;
                default :
                    // This exception is caught by the RMException handler below, so an unknown
                    // byte such as 99 ends up reported as "[ConfigurationHandler] Failed to
                    // process message for action 99. Reason: [ConfigurationHandler] Not supported
                    // action: 99", still with NOT_SUPPORTED_ERROR_CODE.
                    throw new RMException("[ConfigurationHandler] Not supported action: " + action, RMException.NOT_SUPPORTED_ERROR_CODE);
            }
        }
        catch(RMException rme)
        {
            // Keeps the handler's own error code, such as BAD_ARGUMENTS or ACTION_FAILED, and only
            // prefixes the message with the action number so the client can tell which request
            // failed.
            throw new RMException("[ConfigurationHandler] Failed to process message for action " + action + ". Reason: " + rme.getMessage(), rme.getErrorCode());
        }
        catch(Exception e)
        {
            // Any non-RMException that escapes a handler, including runtime exceptions, is
            // reported with GENERAL_ERROR_CODE instead of being propagated raw to the connection
            // layer.
            throw new RMException("[ConfigurationHandler] Failed to process message for action " + action + ". Reason: " + e.getMessage(), RMException.GENERAL_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id>
    // SRC -> <>
    private void createApplication(DataInputStream in) throws RMException
    {
        // The null and MIN_VALUE starting values are never used: any read failure throws before
        // the values are passed on. The same pattern repeats in every handler below.
        String configType = null;
        int configID = Integer.MIN_VALUE;
        try
        {
            // readUTF consumes a two-byte length followed by modified UTF-8 text, and readInt
            // consumes four big-endian bytes. The client must write the type string before the id.
            configType = in.readUTF();
            configID = in.readInt();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] createApplication(" + configType + "," + configID + ")");
        try
        {
            // The manager is looked up per request, so a service restart between messages is
            // picked up without rebuilding the handler.
            ApplicationManager appManager = Activator.getAppManagerService();
            if(appManager == null)
                throw new RMException("ApplicationManager service is not available", RMException.ACTION_FAILED_ERROR_CODE);
            appManager.createApplication(configType, configID);
        }
        catch(RMException rme)
        {
            // Rethrown unchanged so that the ACTION_FAILED code set above is not overwritten by
            // the generic catch that follows.
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id>
    // SRC -> <>
    private void destroyApplication(DataInputStream in) throws RMException
    {
        // Uses the same wire layout and error mapping as createApplication but calls
        // deleteApplication with the pair.
        String configType = null;
        int configID = Integer.MIN_VALUE;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] destroyApplication(" + configType + "," + configID + ")");
        try
        {
            ApplicationManager appManager = Activator.getAppManagerService();
            if(appManager == null)
                throw new RMException("ApplicationManager service is not available", RMException.ACTION_FAILED_ERROR_CODE);
            appManager.deleteApplication(configType, configID);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <>
    // SRC -> <app-count <app-type> <app-id>>*
    private void listApplications(DataInputStream in, Packet response) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] listApplications()");
        // Passes null where the filtered variant passes the client's filter string. This lookup
        // sits outside the try block, so an exception it throws propagates straight to
        // handleMessage's generic wrapper.
        Vector apps = Activator.getCPConfigurableInfos(null);
        Message responseMessage = null;
        try
        {
            if(apps == null)
                throw new RMException("ApplicationManager service is not available", RMException.ACTION_FAILED_ERROR_CODE);
            // The response is begun only after the service check, so an unavailable manager fails
            // without opening a response message.
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // write the result
            AppInfo appInfo = null;
            // The layout is a count followed by count pairs of type and id. For example, two
            // applications produce int 2, then UTF type, int id, UTF type, int id. The client must
            // read the count first to know how many pairs follow.
            out.writeInt(apps.size());
            for(int i = 0; i < apps.size(); i++)
            {
                appInfo = (AppInfo)apps.elementAt(i);
                out.writeUTF(appInfo.getApplicationType());
                out.writeInt(appInfo.getApplicationId());
            }
        }
        catch(RMException rme)
        {
            // responseMessage is still null here if the failure came before beginMessage.
            cancelResponseMessage(responseMessage);
            throw rme;
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <filter>
    // SRC -> <app-count <app-type> <app-id>>*
    private void listApplicationsWithFilter(DataInputStream in, Packet response) throws RMException
    {
        String filter = null;
        try
        {
            // The filter string is passed through unchanged to Activator.getCPConfigurableInfos,
            // and this handler does not parse it.
            filter = in.readUTF();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] listApplicationsWithFilter(" + filter + ")");
        Message responseMessage = null;
        try
        {
            // Unlike listApplications, this lookup is inside the try block, so its exceptions map
            // to ACTION_FAILED instead of the general error code.
            Vector apps = Activator.getCPConfigurableInfos(filter);
            if(apps == null)
                throw new RMException("ApplicationManager service is not available", RMException.ACTION_FAILED_ERROR_CODE);
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // write the result
            AppInfo appInfo = null;
            out.writeInt(apps.size());
            for(int i = 0; i < apps.size(); i++)
            {
                appInfo = (AppInfo)apps.elementAt(i);
                out.writeUTF(appInfo.getApplicationType());
                out.writeInt(appInfo.getApplicationId());
            }
        }
        catch(RMException rme)
        {
            cancelResponseMessage(responseMessage);
            throw rme;
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id> <root-configuration-node>
    // SRC -> <>
    private void setConfiguration(DataInputStream in) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        ConfigNode rootNode = null;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
            // The configuration tree follows the type and id in the stream and is decoded by
            // ConfigUtils.readConfigNode. A malformed tree is reported as bad arguments before any
            // configurable is touched.
            rootNode = ConfigUtils.readConfigNode(in);
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        Thread th = Thread.currentThread();
        String oldName = th.getName();
        // The thread is temporarily renamed with the target type and id, so a thread dump taken
        // while setConfig runs shows which configurable is being configured.
        th.setName(oldName + ", fastknx setConfig(" +configType+ ", " +configID+ ")");
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            if(Logger.isDebugOn())
                Logger.debug("[ConfigurationHandler] setConfiguration(" + configType + "," + configID + ") " + app.getClass().getName());
            // Unlike the other configurable actions, this one logs only after the target is found,
            // because the log line includes the implementation class name.
            app.setConfig(rootNode);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
        finally
        {
            // Restoring the name in finally keeps the decorated name from sticking to the
            // connection thread after a failure.
            th.setName(oldName);
        }
    }

    // DST -> <app-type> <app-id> <path> <position> <ch-node>
    // SRC -> <>
    private void insertConfigNode(DataInputStream in) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        String path = null;
        int position = Integer.MIN_VALUE;
        ConfigNode childNode = null;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
            path = in.readUTF();
            // The position is read before the child node, matching the DST order. Its range is not
            // checked here and is handed to insertNode as is.
            position = in.readInt();
            childNode = ConfigUtils.readConfigNode(in);
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            if(Logger.isDebugOn())
                Logger.debug("[ConfigurationHandler] insertConfigNode(" + configType + "," + configID + "," + path + "," + position + ") " + app.getClass().getName());
            // The path string is split into node names with the dot separator. insertNode receives
            // the resulting array, the new child and the position together.
            String[] tree = ConfigUtils.pathToTree(path, PATH_DELITER);
            app.insertNode(tree, childNode, position);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id> <path> <ch-node>
    // SRC -> <>
    private void setConfigNode(DataInputStream in) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        String path = null;
        ConfigNode childNode = null;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
            path = in.readUTF();
            childNode = ConfigUtils.readConfigNode(in);
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            if(Logger.isDebugOn())
                Logger.debug("[ConfigurationHandler] setConfigNode(" + configType + "," + configID + "," + path + ") " + app.getClass().getName());
            String[] tree = ConfigUtils.pathToTree(path, PATH_DELITER);
            // Replaces whatever sits at the given path with the received node. Resolving the path
            // and handling a missing node are left to the configurable.
            app.setNode(tree, childNode);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id> <path>
    // SRC -> <>
    private void deleteConfigNode(DataInputStream in) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        String path = null;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
            path = in.readUTF();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            if(Logger.isDebugOn())
                Logger.debug("[ConfigurationHandler] deleteConfigNode(" + configType + "," + configID + "," + path + ") " + app.getClass().getName());
            String[] tree = ConfigUtils.pathToTree(path, PATH_DELITER);
            // Only a path is sent for deletion. An empty or unknown path is passed to deleteNode
            // without any check here.
            app.deleteNode(tree);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id>
    // SRC -> <root-configuration-node>
    private void getConfiguration(DataInputStream in, Packet response) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] getConfiguration(" + configType + "," + configID + ")");
        Message responseMessage = null;
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            // A configurable that returns no configuration is treated as a failure rather than
            // sent as an empty response.
            ConfigNode rootNode = app.getConfig();
            if(rootNode == null)
                throw new RMException("ConfigNode for (" + configType + ", " + configID + ") is null!", RMException.ACTION_FAILED_ERROR_CODE);
            // ** one message
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // The whole tree is serialised into the single response message in the same format
            // that readConfigNode consumes for SET_CONFIGURATION.
            ConfigUtils.writeConfigNode(out, rootNode);
        }
        catch(RMException rme)
        {
            cancelResponseMessage(responseMessage);
            throw rme;
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id> <path> <key> <value>
    // SRC -> <>
    private void setProperty(DataInputStream in) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        String path = null;
        String key = null;
        Object value = null;
        String[] tree = null;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
            path = in.readUTF();
            key = in.readUTF();
            // The value is decoded by ConfigUtils.readPropertyValue, so the value's type travels
            // with it. The path is also split inside this try block, so a failure there counts as
            // bad arguments.
            value = ConfigUtils.readPropertyValue(in);
            tree = ConfigUtils.pathToTree(path, PATH_DELITER);
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] setProperty(" + configType + "," + configID + "," + path + "," + key + "," + value + "); " + value.getClass().getName());
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            // The node path, key and typed value are passed directly to the configurable, which
            // decides how missing nodes are handled.
            app.setProperty(tree, key, value);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id> <path> <key>
    // SRC -> <value>
    private void getProperty(DataInputStream in, Packet response) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        String path = null;
        String key = null;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
            path = in.readUTF();
            key = in.readUTF();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] getProperty(" + configType + "," + configID + "," + path + "," + key + ")");
        Message responseMessage = null;
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            String[] tree = ConfigUtils.pathToTree(path, PATH_DELITER);
            Object value = app.getProperty(tree, key);
            // A null result means "not found" on the wire, so a property whose value is null
            // cannot be told apart from an absent one.
            if(value == null)
                throw new RMException("Property " + key + " is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            // ** one message
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // Written with writePropertyValue, the counterpart of the reader used by SET_PROPERTY,
            // so a get's reply can be fed back into a set.
            ConfigUtils.writePropertyValue(out, value);
        }
        catch(RMException rme)
        {
            cancelResponseMessage(responseMessage);
            throw rme;
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <>
    // SRC -> <>
    private void resetAll(DataInputStream in) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] resetAll()");
        try
        {
            CPConfigManager cpConfigManager = Activator.getCPConfigManager();
            if(cpConfigManager == null)
                throw new RMException("CPConfigManager service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
            // An OSGi LDAP-style filter that matches every configurable whose appType is not
            // CP-SYS-PREFS, so those configurables are kept out of the reset.
            String filter = "(!(appType=CP-SYS-PREFS))";
            cpConfigManager.resetCP(filter);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <project.zip>
    // SRC -> <status>
    private void sendProjectZIP(DataInputStream in, Packet response) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] sendProjectZIP()");
        // Checked before the upload is read, so if the manager is missing, the ZIP bytes are left
        // unread in the stream and no status response is written.
        CPConfigManager cpConfigManager = Activator.getCPConfigManager();
        if(cpConfigManager == null)
            throw new RMException("CPConfigManager service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
        int status = 0;
        try
        {
            // uploadProject reads the ZIP directly from the message stream. Its int status is both
            // the gate for importing and the value returned to the client.
            status = cpConfigManager.uploadProject(in);
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
        // Only status 0 starts an import. Any other status is only reported back.
        if(status == 0)
            importProject(cpConfigManager);

        Message responseMessage = null;
        try
        {
            // ** one message
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // The status is written whether or not an import was started. Import errors happen
            // later on another thread and never reach this response.
            out.writeInt(status);
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    /**
     * Runs the import on a new thread so the current request can finish and send its status first.
     * Failures are only logged, because the client's answer has already been produced.
     */
    private void importProject(final CPConfigManager cpConfigManager)
    {
        (new Thread("RM ImportProject thread")
        {
            public void run()
            {
                try
                {
                    // The half-second pause lets sendProjectZIP return and its status response go
                    // out before remote access is deactivated. Without it, deactivation could cut
                    // off the reply.
                    Thread.sleep(500);
                    // Remote access is deactivated before importProject runs, so no further remote
                    // requests are handled during the import.
                    remoteAccess.deactivate();
                    cpConfigManager.importProject();
                }
                catch(Exception e)
                {
                    Logger.error("[ConfigurationHandler] FAILED to import project!", e);
                }
            }
        }).start();
    }

    // DST -> <>
    // SRC -> <project.zip>
    private void getProjectZIP(DataInputStream in, Packet response) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] getProjectZIP()");
        Message responseMessage = null;
        try
        {
            CPConfigManager cpConfigManager = Activator.getCPConfigManager();
            if(cpConfigManager == null)
                throw new RMException("CPConfigManager service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
            // ** one message
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // The export is streamed straight into the response body. If it throws partway
            // through, the partially written message is cancelled.
            cpConfigManager.exportCPConfig(out);
        }
        catch(RMException rme)
        {
            cancelResponseMessage(responseMessage);
            throw rme;
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }


    // DST -> <OS-Image-file>
    // SRC -> <>
    private void updateOSImageFile(DataInputStream in) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] updateOSImageFile()");
        // Any OS image data that follows the action byte is left unread, and the request always
        // fails with NOT_SUPPORTED.
        throw new RMException("Not implemented!", RMException.NOT_SUPPORTED_ERROR_CODE);
    }

    // DST -> <OS-Image-location>
    // SRC -> <>
    private void updateOSImageLocation(DataInputStream in) throws RMException
    {
        String location = null;
        try
        {
            // The location is read and logged, but the request still always fails with
            // NOT_SUPPORTED.
            location = in.readUTF();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] updateOSImageLocation(" + location + ")");
        throw new RMException("Not implemented!", RMException.NOT_SUPPORTED_ERROR_CODE);
    }


    // DST -> <app-type> <app-id>
    // SRC -> <root-state-node>
    private void getFullState(DataInputStream in, Packet response) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] getFullState(" + configType + "," + configID + ")");
        Message responseMessage = null;
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            // Only configurables that also implement CPState can report state. Others fail with a
            // distinct message instead of a ClassCastException.
            if(!(app instanceof CPState))
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not instance of CPState!", RMException.ACTION_FAILED_ERROR_CODE);
            CPState state = (CPState)app;
            StateNode stateNode = state.getState();
            if(stateNode == null)
                throw new RMException("CPState for (" + configType + ", " + configID + ") is null!", RMException.ACTION_FAILED_ERROR_CODE);
            // ** one message
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // The full state tree is written with writeStateNode into one response message.
            ConfigUtils.writeStateNode(out, stateNode);
        }
        catch(RMException rme)
        {
            cancelResponseMessage(responseMessage);
            throw rme;
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <app-type> <app-id> <path> <key>
    // SRC -> <value>
    private void getStateProperty(DataInputStream in, Packet response) throws RMException
    {
        String configType = null;
        int configID = Integer.MIN_VALUE;
        String path = null;
        String key = null;
        try
        {
            configType = in.readUTF();
            configID = in.readInt();
            path = in.readUTF();
            key = in.readUTF();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] getStateProperty(" + configType + "," + configID + "," + path + "," + key + ")");
        Message responseMessage = null;
        try
        {
            CPConfigurable app = Activator.getCPConfigurable(configType, configID);
            if(app == null)
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not found!", RMException.ACTION_FAILED_ERROR_CODE);
            if(!(app instanceof CPState))
                throw new RMException("CPConfigurable(" + configType + ", " + configID + ") is not instance of CPState!", RMException.ACTION_FAILED_ERROR_CODE);
            CPState state = (CPState)app;
            StateNode rootStateNode = state.getState();
            if(rootStateNode == null)
                throw new RMException("CPState for (" + configType + ", " + configID + ") is null!", RMException.ACTION_FAILED_ERROR_CODE);
            String[] tree = ConfigUtils.pathToTree(path, PATH_DELITER);
            // StateNode is used through the ConfigNode type so that getChild and getProperty can
            // walk the tree.
            ConfigNode stateNode = rootStateNode;
            // The first path element stands for the root and is skipped. For example, if the path
            // splits into {"root","a","b"}, the loop looks up child "a", then "b" under it. A path
            // with zero or one element reads the key from the root itself.
            if(tree.length > 0)
            {
                // ignore the root node
                for(int i=1; i<tree.length; i++)
                {
                    // Fails at the first missing step and names that segment, so the client can
                    // see how far the path resolved.
                    stateNode = stateNode.getChild(tree[i]);
                    if(stateNode == null)
                        throw new RMException("StateNode child "+tree[i]+" for " + path + " is not found!", RMException.ACTION_FAILED_ERROR_CODE);
                }
            }
            Object value = stateNode.getProperty(key);
            if(value == null)
                throw new RMException("State property "+key+" for " + path + " is not found!", RMException.ACTION_FAILED_ERROR_CODE);

            // ** one message
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // Encoded the same way as GET_PROPERTY replies, so clients can share one decoder for
            // configuration and state values.
            ConfigUtils.writePropertyValue(out, value);
        }
        catch(RMException rme)
        {
            cancelResponseMessage(responseMessage);
            throw rme;
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }


    // DST -> <storage> <location-ot-file>
    // SRC -> <result>
    private void saveConfig(DataInputStream in, Packet response) throws RMException
    {
        // The storage byte is consumed to keep the stream aligned and appears only in the debug
        // log. The file location that follows is what determines the output.
        byte storage = (byte) 0xff;
        String location = null;
        try
        {
            storage = in.readByte();
            location = in.readUTF();
        }
        catch(Exception e)
        {
            throw new RMException("Failed to read arguments", RMException.BAD_ARGUMENTS_ERROR_CODE);
        }
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] saveConfig(" + storage + "," + location + ")");
        CPConfigManager cpConfigManager = Activator.getCPConfigManager();
        if(cpConfigManager == null)
            throw new RMException("CPConfigManager service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
        // 0 is returned when the export completes, and -3 when the file cannot be opened or the
        // export throws. Failures are reported through this code instead of an exception.
        int returnCode = 0;
        FileOutputStream fout = null;
        try
        {
            // A missing directory or an unwritable location ends up here, leaves fout null and
            // skips the export.
            fout = new FileOutputStream(location);
        }
        catch(FileNotFoundException e)
        {
            Logger.error("Failed to create FileOutputStream at location " + location, e);
            returnCode = -3;
        }
        if(fout != null)
        {
            try
            {
                cpConfigManager.exportCPConfig(fout);
            }
            catch(IOException ioe)
            {
                Logger.error("Failed to export CPConfig at location " + location, ioe);
                returnCode = -3;
            }
            catch(Exception e)
            {
                Logger.error("Failed to export CPConfig at location " + location, e);
                returnCode = -3;
            }
            finally
            {
                try
                {
                    // Closed in finally so a failed export still releases the file handle. An
                    // error while closing does not change the return code.
                    fout.close();
                }
                catch(Exception e)
                {
                    // ignore
                }
            }
        }

        Message responseMessage = null;
        try
        {
            // ** one message
            responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
            // the message data
            DataOutputStream out = responseMessage.getOutput();
            // A response is always sent with the return code, even when the file step failed. Only
            // a failure to write the response itself raises an error.
            out.writeInt(returnCode);
        }
        catch(Exception e)
        {
            cancelResponseMessage(responseMessage);
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <>
    // SRC -> <>
    private void localizationUpdated(DataInputStream in) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] localizationUpdated()");
        try
        {
            CPConfigManager cpConfigManager = Activator.getCPConfigManager();
            if(cpConfigManager == null)
                throw new RMException("CPConfigManager service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
            // No arguments or results are exchanged. The notification is forwarded to the
            // configuration manager, and its exceptions map to ACTION_FAILED.
            cpConfigManager.localizationUpdated();
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <>
    // SRC -> <>
    private void resourcesUpdated(DataInputStream in) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] resourcesUpdated()");
        try
        {
            CPConfigManager cpConfigManager = Activator.getCPConfigManager();
            if(cpConfigManager == null)
                throw new RMException("CPConfigManager service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
            // Same shape as localizationUpdated. Timing for this action is printed by
            // handleMessage when PERFORMANCE_DEBUG is set.
            cpConfigManager.resourcesUpdated();
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <>
    // SRC -> <>
    private void resetConfigurations(DataInputStream in) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] resetConfigurations()");
        try
        {
            CPConfigManager cpConfigManager = Activator.getCPConfigManager();
            if(cpConfigManager == null)
                throw new RMException("CPConfigManager service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
            // Uses the same CP-SYS-PREFS exclusion filter as resetAll but calls
            // resetConfigurations instead of resetCP.
            String filter = "(!(appType=CP-SYS-PREFS))";
            cpConfigManager.resetConfigurations(filter);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <>
    // SRC -> <>
    private void updateStarted(DataInputStream in) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] updateStarted()");
        try
        {
            // The system property is set before the EventAdmin check, so it becomes "true" even
            // when the event cannot be sent and the request fails.
            System.setProperty("com.zennotec.update", "true");
            EventAdmin eventAdmin = Activator.getEventAdmin();
            if(eventAdmin == null)
                throw new RMException("EventAdmin service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
            Dictionary eventProps = new Hashtable();
            eventProps.put("id", CPConfigManager.UPDATE_STARTED);
            Event event = new Event("com/zennotec/update", eventProps);
            // EventAdmin.sendEvent delivers synchronously, so this call returns only after the
            // handlers for the com/zennotec/update topic have processed the started event.
            eventAdmin.sendEvent(event);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

    // DST -> <>
    // SRC -> <>
    private void updateFinished(DataInputStream in) throws RMException
    {
        if(Logger.isDebugOn())
            Logger.debug("[ConfigurationHandler] updateFinished()");
        try
        {
            // Cleared to "false" before the finished event is sent, so handlers reacting to the
            // event already see the update as over.
            System.setProperty("com.zennotec.update", "false");
            EventAdmin eventAdmin = Activator.getEventAdmin();
            if(eventAdmin == null)
                throw new RMException("EventAdmin service is not available!", RMException.ACTION_FAILED_ERROR_CODE);
            Dictionary eventProps = new Hashtable();
            eventProps.put("id", CPConfigManager.UPDATE_FINISHED);
            Event event = new Event("com/zennotec/update", eventProps);
            // Sent on the same topic as the started event and told apart only by the id property,
            // UPDATE_FINISHED versus UPDATE_STARTED.
            eventAdmin.sendEvent(event);
        }
        catch(RMException rme)
        {
            throw rme;
        }
        catch(Exception e)
        {
            throw new RMException(e.getMessage(), RMException.ACTION_FAILED_ERROR_CODE);
        }
    }

}
