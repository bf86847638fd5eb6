/*
 * Maps a platform name, in any letter case, onto a fixed enum, with UNKNOWN for any name that does
 * not match.
 */
package com.jalrenia.plugins.eventscheme.parser.data

enum class Platform {
    ANDROID, IOS, WEB, MOBILE_WEB, BACKEND, UNKNOWN;

    companion object {
        fun parse(platform: String): Platform {
            // Lowercasing first lets "Android" or "IOS" match as well.
            return when (platform.lowercase()) {
                "android" -> ANDROID
                "ios" -> IOS
                "web" -> WEB
                "mobile_web" -> MOBILE_WEB
                "backend" -> BACKEND
                else -> UNKNOWN
            }
        }
    }
}
