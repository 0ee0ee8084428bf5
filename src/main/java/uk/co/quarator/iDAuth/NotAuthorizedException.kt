/*
 * For example, client "c" with a cause whose message is "m" gives "Client c is not authorised: m".
 */
package uk.co.quarator.iDAuth

class NotAuthorizedException(clientId: String, cause: Throwable) :
    Exception("Client $clientId is not authorised: ${cause.message}", cause)
