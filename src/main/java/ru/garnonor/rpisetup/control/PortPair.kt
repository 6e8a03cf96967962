/*
 * A listen port paired with a forward port. toString prints "80" when both match, and "8080:80"
 * otherwise.
 */
package ru.garnonor.rpisetup.control

/** Пара «слушать → пересылать». */
data class PortPair(val listen: Int, val forward: Int) {
    override fun toString(): String =
        if (listen == forward) "$listen" else "$listen:$forward"
}
