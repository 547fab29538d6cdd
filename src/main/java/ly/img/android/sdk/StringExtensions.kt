package ly.img.android.sdk

/**
 * The string with its first character in upper case, as in task and configuration names.
 */
fun String.capitalizeIt(): String = replaceFirstChar { it.uppercaseChar() }
