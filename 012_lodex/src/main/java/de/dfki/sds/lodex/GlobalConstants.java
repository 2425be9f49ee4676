package de.dfki.sds.lodex;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.resources.ResourceUtilz;

import java.io.File;

import org.slf4j.LoggerFactory;

public class GlobalConstants
{
	//the base path for every file access, the working directory of the application
	public static String strAppBasePath;
	
	/**
	 * Set before the work runs, so a failed init is not retried by later calls.
	 */
	protected static boolean bGlobalInitDone = false;

	// inits the things and sets up the static fields
	static
	{
		// Runs on first use of the class, before strAppBasePath is read.
		globalInit();
	}
	
	/**
	 * init that sets up the basic stuff for this application
	 */
	public static void globalInit()
	{
		try
		{
			if(!bGlobalInitDone)
			{
				bGlobalInitDone = true;
				
				FileUtilz.setBaseDirectory(FileUtilz.getUserHomeDirectory() + "/.lodex/");
				
				// Resolved from the base directory set just above, so this order must stay.
				strAppBasePath = FileUtilz.addBaseDir(".")  + "/";
				
				ResourceUtilz.copyResources2Disk("/lodexWorkingDirContent", strAppBasePath, false);
				LoggerFactory.getLogger(GlobalConstants.class).info("Application working directory: '"+strAppBasePath+"' Writable: " + new File(strAppBasePath).canWrite());
			}
		}
		catch(Exception e)
		{
			LoggerFactory.getLogger(GlobalConstants.class).error("Error", e);
		}
	}
}
