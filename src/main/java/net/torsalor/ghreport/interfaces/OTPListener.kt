package net.torsalor.ghreport.interfaces

/**
 * Receives a one-time code read from an incoming message.
 */
interface OTPListener {
    fun otpReceived(code: Int?)
}
