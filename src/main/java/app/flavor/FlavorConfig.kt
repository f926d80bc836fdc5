package app.flavor

/**
 * The product flavour this build runs as: "enterprise" unless the system property
 * "akeychat.flavor" names another ("pro", "boxtalk", "jwmx").
 */
val currentFlavor: String
    get() = System.getProperty("akeychat.flavor") ?: "enterprise"

fun isFlavor(name: String): Boolean = currentFlavor == name

/** The login form shown first: 3 (phone + SMS code) for boxtalk, else 2 (AKey id + password). */
fun getDefaultLoginCategory(): Int = if (isFlavor("boxtalk")) 3 else 2
