/*
 * Plain holder of a host, port, user name and password.
 */
package ru.garnonor.rpisetup.pulse

class PulseConnection(val host: String, val port: Int, val user: String, val password: String)
