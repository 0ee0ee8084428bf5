/*
 * A fun interface, so a lambda returning a Boolean can be registered as a task.
 */
package uk.co.quarator.iDAuth.v5.signout

/**
 * Work that must succeed before a user sign-out goes ahead; false stops the sign-out.
 */
fun interface PreSignOutTask {
    fun doTask(): Boolean
}
