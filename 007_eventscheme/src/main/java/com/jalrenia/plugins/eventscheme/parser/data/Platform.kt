/*
 * Maps platform names to a fixed enum, ignoring case; any unrecognised name becomes UNKNOWN
 * instead of failing.
 */
package com.jalrenia.plugins.eventscheme.parser.data

enum class Platform {
    ANDROID,
    IOS,
    WEB,
    MOBILE_WEB,
    BACKEND,
    UNKNOWN,
    ;

    companion object {
        fun parse(platform: String): Platform =
            when (platform.lowercase()) {
                "android" -> ANDROID
                "ios" -> IOS
                "web" -> WEB
                "mobile_web" -> MOBILE_WEB
                "backend" -> BACKEND
                else -> UNKNOWN
            }
    }
}
