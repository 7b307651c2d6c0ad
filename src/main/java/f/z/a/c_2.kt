// Stand-in for a library class that the live session calls only by its obfuscated name (f.z.a.c_2),
// and whose use does not identify the library: the session's start resets it (a()) and then
// installs a fresh f.z.a.s.b_2 in it (f(...)). Written under that name with the members called.
package f.z.a

import f.z.a.s.b_2

object c_2 {
    private val installed = mutableListOf<b_2>()

    /** Removes everything installed. */
    fun a() = installed.clear()

    /** Installs [item]. */
    fun f(item: b_2) {
        installed += item
    }
}
