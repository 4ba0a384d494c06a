/*
 * Adds analytics, checkin, epub, message and user record kinds to the base controller's record
 * factory, and loads the logged-in user from the session. createRecord turns a type key into a
 * new, empty record object. getSessionUser reads the session's user id and loads that row through
 * Record.getByID, passing this controller and the "user" key that createRecord recognises.
 */
package com.telvara.neutrino.server;

import com.telvara.neutrino.server.components.analytics.Analytic;
import com.telvara.neutrino.server.components.epubs.Epub;
import com.telvara.neutrino.server.components.epubs.EpubItem;
import com.telvara.neutrino.server.components.epubs.EpubItemDependency;
import com.telvara.neutrino.server.components.epubs.EpubSpineItem;
import com.telvara.neutrino.server.components.epubs.EpubTOCItem;
import com.telvara.neutrino.server.components.messages.Message;
import com.telvara.neutrino.server.components.proximity.Checkin;
import com.telvara.neutrino.server.components.users.User;

public class NeutrinoControllerPremium extends NeutrinoController {

    /**
     * Create a new DB record
     * @param inRecordType - the record type key
     * @return - the new record
     */
    public Record createRecord( String inRecordType ) {
        
        Record      record = null;
        
        // inRecordType must not be null, since equals is called on it. Matching is exact and
        // case-sensitive, so "Epub" matches none of these and goes to the parent.
        if ( inRecordType.equals( "analytic" ) ) {
            record = new Analytic();
        }
        else if ( inRecordType.equals( "checkin" ) ) {
            record = new Checkin();
        }
        else if ( inRecordType.equals( "epub" ) ) {
            record = new Epub();
        }
        else if ( inRecordType.equals("epub_item") ) {
            record = new EpubItem();
        }
        else if ( inRecordType.equals("epub_item_dependency") ) {
            record = new EpubItemDependency();
        }
        else if ( inRecordType.equals("epub_spine_item") ) {
            record = new EpubSpineItem();
        }
        else if ( inRecordType.equals("epub_toc_item") ) {
            record = new EpubTOCItem();
        }
        else if ( inRecordType.equals( "message" ) ) {
            record = new Message();
        }
        else if ( inRecordType.equals("user") ) {
            record = new User();
        }
        else {
            // Any key not matched above is handed to the parent factory, and whatever it returns
            // is passed back unchanged.
            record = super.createRecord( inRecordType );
        }
        
        return record;
    }
    
    /**
     * Returns the user for the current logged-in session
     * @return - the current user
     * @throws Exception 
     */
    public User  getSessionUser() throws Exception {

        // The attribute must be an Integer or absent; any other type stored under "user_id" throws
        // ClassCastException here.
        Integer     userID = (Integer)getSessionAttribute( "user_id" );

        if ( userID == null ) {
            // A missing id means nobody is logged in, which is reported apart from a stale id.
            throw new XNeutrinoServerNoSession();
        }

        User    user = (User)Record.getByID(connection, userID, this, "user");

        if ( user == null ) {
            // The session holds an id but no user row was found for it, so the exception carries
            // that id.
            throw new XNeutrinoServerUserNotFound( userID );
        }

        return user;

    }
}
