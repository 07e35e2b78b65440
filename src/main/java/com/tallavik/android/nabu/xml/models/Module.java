/*
 * One downloadable module in a firmware or product listing, read from a ModuleList element. Every
 * field is an optional string initialised to empty, so a module parsed without some element keeps
 * its empty default rather than null. Values that look numeric or boolean are all held as text,
 * and any conversion is left to the code that reads them.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;

public class Module {

    /**
     * Kept exactly as the string given in the XML; nothing here checks its form.
     */
    @Element(required = false)
    public String DownloadURL = "";

    @Element(required = false)
    public String Name = "";

    @Element(required = false)
    public String Version = "";

    @Element(required = false)
    public String AdminPrivilegeRequired = "";

    /**
     * RebootRequired, like the other flag-style fields, is a plain string, and no mapping to true
     * or false is made here.
     */
    @Element(required = false)
    public String RebootRequired = "";

    @Element(required = false)
    public String PostProcessRequired = "";

    @Element(required = false)
    public String FileName = "";

    @Element(required = false)
    public String OriginalFileName = "";

    /**
     * FileSize is text, not a number, so comparing or summing sizes needs an explicit parse first.
     */
    @Element(required = false)
    public String FileSize = "";

    @Element(required = false)
    public String Checksum = "";

    @Element(required = false)
    public String ModuleID = "";

    @Element(required = false)
    public String VersionValue = "";

    @Element(required = false)
    public String ModuleType = "";

    @Element(required = false)
    public String ModuleCategory = "";

    @Element(required = false)
    public String DeploymentAgent = "";

    @Element(required = false)
    public String OSName = "";

    @Element(required = false)
    public String Locale = "";

    @Element(required = false)
    public String ChecksumAlgorithm = "";

    @Element(required = false)
    public String DisplayName = "";

    @Element(required = false)
    public String HideUpdateManager = "";

    @Element(required = false)
    public String InstallerType = "";

    @Element(required = false)
    public String InstallerArguments = "";

    @Element(required = false)
    public String SKU = "";

    /**
     * A single string, not a parsed list; any splitting is up to the reader.
     */
    @Element(required = false)
    public String VID_PID_List = "";

    @Element(required = false)
    public String PackageVersion = "";

    @Element(required = false)
    public String ReleaseNotes = "";

    @Element(required = false)
    public String LocalizedReleaseNotes = "";

    @Element(required = false)
    public String Description = "";

    @Element(required = false)
    public String LocalizedDescription = "";

    @Element(required = false)
    public String CompressedType = "";

    @Element(required = false)
    public String CompressedLaunchApp = "";

    @Element(required = false)
    public String CompressedExtractPath = "";

    @Element(required = false)
    public String CompressedLaunchAppArguments = "";

    @Element(required = false)
    public String InstallationPriority = "";

    @Element(required = false)
    public String InstallerRebootExitCode = "";

    @Element(required = false)
    public String InstallationFlag = "";

    @Element(required = false)
    public String ModuleReleaseState = "";
}
