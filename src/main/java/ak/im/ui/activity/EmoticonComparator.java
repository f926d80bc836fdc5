package ak.im.ui.activity;

/**
 * The emoticon order of {@link ak.im.ui.view.EmoticonComparator} under this package's name, which
 * the emoticon manager screen uses without an import.
 */
public class EmoticonComparator extends ak.im.ui.view.EmoticonComparator {
}
