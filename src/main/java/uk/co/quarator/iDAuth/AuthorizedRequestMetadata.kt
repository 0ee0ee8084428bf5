/*
 * Gives the headers an authenticated request must add, keyed by header name.
 */
package uk.co.quarator.iDAuth

/**
 * What an authenticated request carries to prove who is signed in.
 */
interface AuthorizedRequestMetadata {
    val headers: Map<String, String>
}
