package uk.co.quarator.iDAuth

class NotAuthorizedException(val clientId: String, cause: Throwable) :
    Exception("Client $clientId is not authorised: ${cause.message}", cause)
