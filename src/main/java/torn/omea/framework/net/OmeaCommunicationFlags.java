/*
 * Tags for requests and notifications. Each tag is a string equal to its own name, except
 * CONFIRMATION, which is the same object as CallParts.CONFIRMATION.
 */
package torn.omea.framework.net;

import torn.omea.net.CallParts;

/**
 * Tags of the requests and notifications exchanged by
 * <code>OmeaServiceClient</code> and <code>OmeaServiceAgent</code>.
 */
public interface OmeaCommunicationFlags {
    Object IS_CONTEXT_OPEN = "IS_CONTEXT_OPEN";
    Object GET_BY_ID = "GET_BY_ID";
    Object GET_BY_ID_IF_EXISTS = "GET_BY_ID_IF_EXISTS";
    Object GET_BY_QUERY = "GET_BY_QUERY";
    Object CREATE_TRANSACTION = "CREATE_TRANSACTION";
    Object COMMIT_TRANSACTION = "COMMIT_TRANSACTION";
    Object ROLLBACK_TRANSACTION = "ROLLBACK_TRANSACTION";
    Object UPDATE_OBJECTS = "UPDATE_OBJECTS";
    Object GET_CREATABLE = "GET_CREATABLE";
    Object CONTEXT_OPENED = "CONTEXT_OPENED";
    Object CONTEXT_CLOSED = "CONTEXT_CLOSED";
    Object CONFIRMATION = CallParts.CONFIRMATION;
}
