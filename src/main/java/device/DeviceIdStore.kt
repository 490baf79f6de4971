/*
 * A process-wide mutable value that stays null until something assigns it.
 */
package device

/**
 * The device id sent with a verification job, read from preferences by the face screen.
 */
object DeviceIdStore {
    var uniqueId: String? = null
}
