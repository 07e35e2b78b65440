/*
 * Parses a COP reply with Android's SAX wrapper into a RequestStatus whose error-code list decides
 * success. Parse wires listeners for the status fields, lets a subclass add its own through
 * Parse(RootElement), runs the parser, then offers the raw XML to ParseXml. Until Parse succeeds,
 * the status reports no server response; a parse failure replaces it with a bad server response.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import com.tallavik.synapsesdk.CopException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Answer of a COP request: the RequestStatus of every answer, plus what a subclass reads in Parse(RootElement).
 */
public class CopResponse
{
	public static class RequestStatus
	{
		public String Message;
		public List<Integer> ErrorCodes = new ArrayList<Integer>();
		public String Server;
		public long Timestamp;
	}

	private RequestStatus m_status;

	public CopResponse()
	{
		m_status = new RequestStatus();
		m_status.ErrorCodes.add(CopException.CopError.NO_SERVER_RESPONSE.GetErrorCode());
		m_status.Message = "No server response";
	}

	public void Parse(String xml)
	{
		// Filled into a new object and swapped in only after the whole document parses, so a
		// half-read reply never shows in the status.
		final RequestStatus status = new RequestStatus();
		RootElement root = new RootElement("COP");
		Element requestStatus = root.getChild("RequestStatus");
		requestStatus.getChild("Message").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				status.Message = body;
			}
		});
		EndTextElementListener errno = new EndTextElementListener() {
			public void end(String body) {
				// Errno values of 0 mean no error and are dropped, as are repeats: Errno 0 plus an
				// ErrorList of 105, 105 gives [105]. A non-numeric Errno throws and fails the
				// whole parse.
				int code = Integer.parseInt(body.trim());
				if (code != 0 && !status.ErrorCodes.contains(code))
					status.ErrorCodes.add(code);
			}
		};
		requestStatus.getChild("Errno").setEndTextElementListener(errno);
		requestStatus.getChild("ErrorList").getChild("Errno").setEndTextElementListener(errno);
		requestStatus.getChild("Server").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				status.Server = body;
			}
		});
		requestStatus.getChild("Timestamp").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				status.Timestamp = Long.parseLong(body.trim());
			}
		});
		// Called before parsing, so subclass listeners are attached to the same element tree.
		Parse(root);
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(root.getContentHandler());
			reader.parse(new InputSource(new StringReader(xml)));
			m_status = status;
			ParseXml(xml);
		}
		catch (Exception ex)
		{
			Log.e("CopResponse", "Failed to parse response", ex);
			m_status = new RequestStatus();
			m_status.ErrorCodes.add(CopException.CopError.BAD_SERVER_RESPONSE.GetErrorCode());
			m_status.Message = "Bad server response";
		}
	}

	protected void Parse(RootElement root)
	{
	}

	protected void ParseXml(String xml)
	{
	}

	/**
	 * An empty list means success, so a fresh response still holding its NO_SERVER_RESPONSE code
	 * is not a success.
	 */
	public boolean IsSucces()
	{
		return m_status.ErrorCodes.isEmpty();
	}

	public boolean IsTokenVaid()
	{
		return !m_status.ErrorCodes.contains(CopException.CopError.INVALID_TOKEN.GetErrorCode());
	}

	public int GetFirstError()
	{
		return m_status.ErrorCodes.isEmpty() ? 0 : m_status.ErrorCodes.get(0);
	}

	public RequestStatus GetRequestStatus()
	{
		return m_status;
	}
}
