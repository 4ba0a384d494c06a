package com.telvara.neutrino.server;

/**
 * An error that reaches the client: renderJSON answers its error and detail.
 */
public class XNeutrinoServer extends Exception
{
	public XNeutrinoServer(String inError, String inDetail)
	{
		// The message joins both parts. For example, error "not_found" and detail "epub 7" give
		// "not_found: epub 7".
		super(inError + ": " + inDetail);
		error = inError;
		detail = inDetail;
	}

	public String getError()
	{
		return error;
	}

	public String getDetail()
	{
		return detail;
	}

	private String error = null;
	private String detail = null;
}
