/*
 * Reads a user-profile reply with a DOM parser and collects each child element of the first User
 * element, except ID, into a UserProfile. Each collected element becomes one item holding its tag
 * name, its text and its optional access attribute. ParseXml overrides the base parsing hook. On
 * any failure the error is logged and m_userProfile keeps its earlier value, which is null if no
 * parse has succeeded.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.UserProfile;
import com.tallavik.synapsesdk.UserProfileItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserProfileResponse extends CopResponse
{
	private UserProfile m_userProfile;
	
	UserProfileResponse()
	{
	}

	public UserProfile GetUserProfile()
	{
		return m_userProfile;
	}

	@Override
	protected void ParseXml(String xml)
	{
		try
		{
			List<UserProfileItem> profileItems = new ArrayList<UserProfileItem>();
			
			// getBytes encodes with the platform default charset.
			InputStream is = new ByteArrayInputStream(xml.getBytes());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
			try
			{
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
			}
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(is);
			
			// Only the first User element is read; if there is none, item(0) is null and the
			// resulting NullPointerException is caught below.
			Node userNode = doc.getElementsByTagName("User").item(0);
			NodeList fields = userNode.getChildNodes();
			for(int i = 0; i < fields.getLength(); i++)
			{
				Node node = fields.item(i);
				String tag = node.getNodeName();
				
				// Checking the node type drops the whitespace text between tags; the ID test
				// ignores case, so id and Id are dropped as well.
				if (node.getNodeType() == Node.ELEMENT_NODE && !tag.equalsIgnoreCase("ID"))
				{
					String value = "";
					if (node.getTextContent() != null)
					{
						value = node.getTextContent();
					}
					
					// access stays null when the attribute is missing, and the item receives that
					// null unchanged.
					String access = null;
					if (node.hasAttributes())
					{
						Node n = node.getAttributes().getNamedItem("access");
						if (n != null)
						{
							access = n.getNodeValue();
						}
					}
					
					profileItems.add(new UserProfileItem(tag, value, access));
				}
			}
			
			m_userProfile = new UserProfile(profileItems);
		}
		catch (Exception e)
		{
			Log.e("UserProfileResponse", "Failed to parse response", e);
		}
	}
}
