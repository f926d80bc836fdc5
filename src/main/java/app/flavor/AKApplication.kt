package app.flavor

/** Flavour-dependent settings of the application (not the Application class itself). */
object AKApplication {
    @JvmField
    val configuration = Configuration()

    class Configuration {
        /** Whether the login form starts with the AKey id rather than the phone number. */
        fun defaultUseAkeyIDLogin(): Boolean = getDefaultLoginCategory() == 2
    }
}
