/*
 * Contract for running one Transaction exchange, reporting any failure as CommunicationException.
 */
package com.torsazo.appstore.client2.usermanager.communication;

import com.torsazo.appstore.client2.usermanager.communication.commands.Transaction;

public interface CommunicationManager {
    public void communicate(Transaction transaction) throws CommunicationException;
}
