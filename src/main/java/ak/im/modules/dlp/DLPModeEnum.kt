package ak.im.modules.dlp

/**
 * CONFIG_MODE: choosing who may open a file before it is sent; VIEW_MODE: looking at the
 * access list of a file already sent.
 */
enum class DLPModeEnum {
    CONFIG_MODE,
    VIEW_MODE
}
