package com.tallavik.synapsesdk;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a list of user profile settings.
 * The SDK takes the "avatar" setting and downloads it as a bitmap,
 * then stores it as a member variable.
 * If avatar doesn't exist, it will be null.
 */
public class UserProfile
{
    private List<UserProfileItem> m_profileItems;
    private Bitmap m_avatar;

    /**
     * c'tor
     * @param profileItems User profile items.
     */
    public UserProfile(List<UserProfileItem> profileItems)
    {
        // The list is kept rather than copied. DownloadAvatar removes the avatar item from it, so
        // the caller's list changes too. This constructor waits on an HTTP request whenever an
        // avatar item has a value.
        m_profileItems = profileItems;
        DownloadAvatar();
    }

    public UserProfile()
    {
        // No download happens here, so the avatar stays null until SetAvatar is called.
        m_profileItems = new ArrayList<UserProfileItem>();
    }

    /**
     * Gets the field with the given name.
     * @param name Name of the field.
     * @return Pointer to the field if found, null otherwise.
     */
    public UserProfileItem GetItem(String name)
    {
        for (int i = 0; i < m_profileItems.size(); ++i)
        {
            // The name match ignores case, and the first match wins. An item whose Name is null
            // throws NullPointerException.
            if (m_profileItems.get(i).Name.equalsIgnoreCase(name))
            {
                return m_profileItems.get(i);
            }
        }

        return null;
    }

    /**
     * Retrieves the downloaded avatar.
     * @return Avatar as bitmap if available, null otherwise.
     */
    public Bitmap GetAvatar()
    {
        return m_avatar;
    }

    /**
     * Sets the value of the avatar bitmap.
     * @param avatar The avatar bitmap.
     */
    public void SetAvatar(Bitmap avatar)
    {
        m_avatar = avatar;
    }

    /**
     * Gets the list of all the items contained by this object.
     * @return The list of profile items.
     */
    public List<UserProfileItem> GetProfileItems()
    {
        return m_profileItems;
    }

    /**
     * Downloads avatar image and stores it in the member variable.
     */
    private void DownloadAvatar()
    {
        UserProfileItem avatarItem = GetItem("avatar");
        if (avatarItem == null || TextUtils.isEmpty(avatarItem.Value))
        {
            Log.i("UserProfile", "Avatar not found");
            return;
        }

        // HttpGetBitmap returns null on any failure. In that case the avatar stays null, but the
        // item is still removed below.
        m_avatar = Utilities.HttpGetBitmap(avatarItem.Value);

        // Remove the avatar item from the list.
        m_profileItems.remove(avatarItem);
    }
}
