/*
 * Checked exception that carries only a message and no cause.
 */
package com.tordavan.wsdm.client.net;

public class DatatableParserException extends Exception
{
	public DatatableParserException(String message)
	{
		super(message);
	}
}
