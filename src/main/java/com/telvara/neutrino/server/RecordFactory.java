package com.telvara.neutrino.server;

/**
 * Implements a factory method to generate records of a particular type
 * to enable database query methods to autoconvert result rows to objects.
 */
public interface RecordFactory
{
	/**
	 * Receives the type name a query passes in, such as "session" from Session.
	 */
	public Record createRecord(String inRecordType) throws Exception;
}
