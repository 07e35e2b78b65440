/*
 * Social networks a provider id can belong to, with UNDEFINED for none.
 */
package com.tallavik.synapsesdk;

public enum SocialProvider
{
        UNDEFINED,
        FACEBOOK,
        SKYPE
}
