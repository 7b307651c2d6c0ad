package q.a

/** One requested permission and whether it is granted. */
class c_2(val permission: String, val granted: Boolean)
