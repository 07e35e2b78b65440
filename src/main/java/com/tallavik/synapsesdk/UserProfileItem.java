package com.tallavik.synapsesdk;

/**
 * This class holds data about a user profile setting.
 */
public class UserProfileItem
{
    /**
     * The name (aka key) of the profile setting.
     */
    public String Name;
    /**
     * The value of the profile setting.
     */
    public String Value;
    /**
     * The access type of the value (public, friends only, private)
     */
    public AccessType Access;

    /**
     * Access type enumeration.
     */
    public enum AccessType
    {
        /**
         * UNDEFINED stands for a missing or unrecognized access string.
         */
        UNDEFINED,
        PUBLIC,
        FRIENDS,
        PRIVATE
    }

    /**
     * c'tor
     * @param name Name of the profile setting.
     * @param value Value of the profile setting.
     * @param access Access type of the value as string.
     */
    public UserProfileItem(String name, String value, String access)
    {
        this.Name = name;
        this.Value = value;
        this.Access = FromString(access);
    }

    /**
     * c'tor
     * @param name Name of the profile setting.
     * @param value Value of the profile setting.
     * @param access Access type of the value.
     */
    public UserProfileItem(String name, String value, AccessType access)
    {
        // The access value is stored as given and may be null here. The string constructor never
        // produces null.
        this.Name = name;
        this.Value = value;
        this.Access = access;
    }

    /**
     * Gets the enumeration based on the string provided.
     * @param accessStr Access string.
     * @return The enumeration type based on the string provided.
     */
    private AccessType FromString(String accessStr)
    {
        // Matching ignores case. Null or any string other than "public", "private" or "friends"
        // maps to UNDEFINED.
        if (accessStr == null)
        {
            return AccessType.UNDEFINED;
        }
        else if (accessStr.equalsIgnoreCase("public"))
            return AccessType.PUBLIC;
        else if (accessStr.equalsIgnoreCase("private"))
            return AccessType.PRIVATE;
        else if (accessStr.equalsIgnoreCase("friends"))
            return AccessType.FRIENDS;
        else
            return AccessType.UNDEFINED;
    }
}
