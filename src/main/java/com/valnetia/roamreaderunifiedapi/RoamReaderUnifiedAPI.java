/*
 * Acts as the static entry point that turns a reader type into its device manager and checks
 * whether a UNS firmware package needs to be installed on a reader. A fixed list of supported
 * types is built once when the class loads. getDeviceManager maps one type to that type's
 * singleton manager, or a list of types to an auto-detecting manager. createDeviceManager binds
 * the RP350x and RP450c managers to a given link. getUnsFileVersionInfo reads version entries from
 * a package file, and isUpdateRequired compares them with the versions a reader reports.
 */
package com.valnetia.roamreaderunifiedapi;

import com.landicorp.uns.unsUtil;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G2XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class RoamReaderUnifiedAPI 
{
    /**
     * Filled once by the static block with seven types. getSupportedDevices returns this same list
     * object rather than a copy, so a caller that changes it changes what every later caller sees.
     */
    private static List<DeviceType> supportedDevices;
    /**
     * Static and process-wide, and true unless setPostResponseOnUIThread changes it. Since it is a
     * Boolean, it can also be set to null.
     */
    private static Boolean postResponseOnUiThreadValue=true;
    
    public static Boolean postResponseOnUIThread() {
		return postResponseOnUiThreadValue;
	}

	public static void setPostResponseOnUIThread(Boolean postResponseOnUIThread) {
		RoamReaderUnifiedAPI.postResponseOnUiThreadValue = postResponseOnUIThread;
	}

	/**
	 * The private constructor means the class is never instantiated and is used only through its
	 * static members.
	 */
	private RoamReaderUnifiedAPI(){}
    
    static {
        supportedDevices = new ArrayList<DeviceType>();
        supportedDevices.add(DeviceType.G4x);
        supportedDevices.add(DeviceType.RP100x);
        supportedDevices.add(DeviceType.RP170c);
        supportedDevices.add(DeviceType.RP350x);
        supportedDevices.add(DeviceType.RP450c);
        supportedDevices.add(DeviceType.RP750x);
        supportedDevices.add(DeviceType.G2x);
    }
    
    public static List<DeviceType> getSupportedDevices()
    {
        return RoamReaderUnifiedAPI.supportedDevices;
    }
    
    /**
     * Logs the API version on every call, then returns the type's shared instance from its
     * getInstance. For example, DeviceType.G4x gives G4XDeviceManager.getInstance(). A null type,
     * or any enum value without a case here, gives null.
     */
    public static DeviceManager getDeviceManager(DeviceType deviceType)
    {
        LogUtils.write("RoamReaderUnifiedAPI", "API version::" + getApiVersion());
        DeviceManager result = null;
        if (deviceType != null) {
            switch (deviceType) {
                case RP100x :
                    result = RP100xDeviceManager.getInstance();
                    break;
                case RP170c :
                    result = RP170cDeviceManager.getInstance();
                    break;
                case RP350x :
                    result = RP350XDeviceManager.getInstance();
                    break;
                case RP450c :
                    result = RP450cDeviceManager.getInstance();
                    break;
                case RP750x :
                    result = RP750XDeviceManager.getInstance();
                    break;
                case G2x :
                    result = G2XDeviceManager.getInstance();
                    break;
                case G4x :
                    result = G4XDeviceManager.getInstance();
                    break;
                default: // no action
                    break;
            }
        }
        
        return result;
    }

    /**
     * The manager of deviceType bound to communicationManager, the link on which detection found
     * the device (AutoDetectDeviceManager.updateDeviceManager). As with getDeviceManager there is
     * one manager per type, so a link given once it exists is not taken. A null link, and a type
     * whose getInstance takes no link (the magnetic-stripe readers, RP750x), give
     * getDeviceManager's manager.
     */
    public static DeviceManager createDeviceManager(DeviceType deviceType, BaseCommunicationManager communicationManager)
    {
        if (communicationManager != null && deviceType == DeviceType.RP350x) {
            return RP350XDeviceManager.getInstance(communicationManager);
        }
        if (communicationManager != null && deviceType == DeviceType.RP450c) {
            return RP450cDeviceManager.getInstance(communicationManager);
        }
        return getDeviceManager(deviceType);
    }
    
    
   /**
    *  returns an instance of AutoDetect Device Manager that tries the given device types in order;
    *  returns null for a null or empty list
    */
    public static DeviceManager getDeviceManager(List<DeviceType> deviceTypes)
    {
    	if ((deviceTypes == null) || deviceTypes.size() == 0) return null;
    	
        return AutoDetectDeviceManager.getInstance(deviceTypes);
    }    
    
    
    /**
     * Enabled or disabled logging.
     *
     * @param isEnabled Specifies whether or not logging is enabled on the logcat.
     */
    public static void enableDebugLogging(Boolean isEnabled)
    {
        LogUtils.enableLogging(isEnabled);
    }
    
    public static String getApiVersion()
    {
        return "1.6.0";
    }
    
    /**
     * 
     * @param unsFilePath
     * @return
     */
    public static List<FileVersionInfo> getUnsFileVersionInfo(String unsFilePath)
    {
        // Asks the UNS utility how many sub-files the package holds, then reads the version info
        // for each index from 0 to count minus 1.
        unsUtil util = new unsUtil();
        int fileCount = util.unsUtil_GetSubFileCount(unsFilePath);
        // A negative count becomes zero, so the method returns an empty list instead of failing on
        // the list capacity or looping.
        if(fileCount < 0)
        {
            fileCount = 0;
        }
        List<FileVersionInfo> infoList = new ArrayList<FileVersionInfo>(fileCount);
        for(int i=0; i < fileCount; i++)
        {
            FileVersionInfo info = FileVersionInfo.newInstance(util.unsUtil_GetSubFileVersionInfo(unsFilePath, i));
            // Entries that FileVersionInfo.newInstance cannot build are skipped, so the list can
            // be shorter than fileCount.
            if(info != null)
            {
                infoList.add(info);
            }
        }
        
        return infoList;
    }
    
    /**
     * 
     * @param unsInfoList
     * @param readerInfo
     * @return
     */
    public static boolean isUpdateRequired(List<FileVersionInfo>unsInfoList, ReaderVersionInfo readerInfo)
    {
        // Stops at the first package file that the reader either lacks or holds in an older
        // version. For example, with two files where the first matches and the second is newer,
        // the loop returns true on the second. An empty list gives false, and a null list throws
        // NullPointerException in the for-each.
        boolean result = false;
        for (FileVersionInfo unsInfo : unsInfoList)
        {
            FileVersionInfo deviceInfo = readerInfo.getFileVersionInfoFor(unsInfo);
            if(deviceInfo == null)
            {
                result = true;
                break;
            }
            else
            {
                if(unsInfo.isNewerThan(deviceInfo))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * 
     * @param unsFilePath
     * @param readerInfo
     * @return
     */
    public static boolean isUpdateRequired(String unsFilePath, ReaderVersionInfo readerInfo)
    {
        // Reads the package first and then compares it. A package whose sub-file count comes back
        // negative yields an empty list, so the result is false.
        return isUpdateRequired(getUnsFileVersionInfo(unsFilePath), readerInfo);
    }

    
}
