// See f.z.a.c_2: the item the live session's start installs there, under its obfuscated name.
package f.z.a.s

class b_2
