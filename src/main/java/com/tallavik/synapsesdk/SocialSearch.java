/*
 * Thin wrappers over the social search requests for the current user: Put records one provider id,
 * and Get looks up a list of provider ids and returns the response's item map. Both turn a failed
 * request into CopException while the token is still valid, and into InvalidTokenException
 * otherwise.
 */
package com.tallavik.synapsesdk;

import com.tallavik.synapsesdk.cop.SearchGetRequest;
import com.tallavik.synapsesdk.cop.SearchPutRequest;

import java.util.List;
import java.util.Map;

class SocialSearch
{
    static void Put(SocialProvider provider, String providerId)
            throws CopException, InvalidTokenException {
        SearchPutRequest req = new SearchPutRequest(Authentication.GetCurrentUser(), provider, providerId);
        if (!req.Execute()) {
            if(req.GetResponse().IsTokenVaid()) {
                throw new CopException(req.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }
    }

    static Map<String, String> Get(SocialProvider provider, List<String> providerIds)
                                                    throws CopException, InvalidTokenException {
        SearchGetRequest req = new SearchGetRequest(Authentication.GetCurrentUser(), provider, providerIds);
        if (!req.Execute()) {
            if(req.GetResponse().IsTokenVaid()) {
                throw new CopException(req.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }

        // Reached only when Execute succeeded.
        return req.GetResponse().GetItems();
    }
}
