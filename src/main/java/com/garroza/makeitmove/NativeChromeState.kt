/*
 * Holds one snapshot of the native chrome's screen, page, editor and playback flags, and decides
 * which action strings may run against it. validated turns an arbitrary value into a state only if
 * it is a JSONObject that passes every key, size, version, enum and type check; otherwise it
 * returns null. allows then gates actions using only readiness, the modal and closing flags,
 * screen, page, undo/redo and playback visibility. The title, playing, loop, expanded and frame
 * fields are carried along but never consulted by allows.
 */
package com.garroza.makeitmove

import java.util.UUID
import org.json.JSONObject

/**
 * A default-built state keeps INITIAL_SCOPE, so it is not ready and allows rejects every action
 * until a validated state with another scope replaces it.
 */
data class NativeChromeState(
    val scopeID: String = INITIAL_SCOPE,
    val screen: String = "home",
    val page: String = "home",
    val title: String = "MakeItMove",
    val modalOpen: Boolean = false,
    val closing: Boolean = false,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val playing: Boolean = false,
    val loop: Boolean = true,
    val expanded: Boolean = false,
    val playbackVisible: Boolean = false,
    val activeTool: String = "movement",
    val communityTab: String = "templates",
    val playbackFrame: NativeChromeFrame? = null,
    val communityFrame: NativeChromeFrame? = null
) {
    val ready: Boolean get() = scopeID != INITIAL_SCOPE

    fun allows(action: String): Boolean {
        // An open modal or a closing state blocks everything, even page switches on the home
        // screen.
        if (!ready || modalOpen || closing) return false
        // On the home screen, editor and playback actions fall to else and are refused. For
        // example, home.create passes only when page is "home".
        if (screen == "home") {
            return when (action) {
                in COMMUNITY_ACTIONS -> page == "community"
                in HOME_MENU_ACTIONS -> page == "home"
                in HOME_ACTIONS -> true
                else -> false
            }
        }
        // Previous and next need both a visible playback bar and the matching history flag. With
        // playbackVisible true, canUndo true and canRedo false, playback.previous passes and
        // playback.next fails.
        return when (action) {
            "editor.undo" -> canUndo
            "editor.redo" -> canRedo
            "playback.previous" -> playbackVisible && canUndo
            "playback.next" -> playbackVisible && canRedo
            in EDITOR_ACTIONS -> true
            in PLAYBACK_ACTIONS -> playbackVisible
            else -> false
        }
    }

    companion object {
        private const val INITIAL_SCOPE = "00000000-0000-0000-0000-000000000000"
        private val HOME_ACTIONS = setOf("page.home", "page.design", "page.feed", "page.community", "page.settings")
        private val HOME_MENU_ACTIONS = setOf("home.create", "home.import", "home.menu")
        private val COMMUNITY_ACTIONS = setOf("community.templates", "community.saved", "community.yours")
        private val EDITOR_ACTIONS = setOf(
            "editor.back", "editor.export", "editor.plugins", "editor.layers", "editor.composition",
            "editor.workspace-settings", "tool.shapes", "tool.movement", "tool.install", "tool.pen", "tool.effects"
        )
        private val PLAYBACK_ACTIONS = setOf("playback.toggle", "playback.loop", "playback.expand")
        /**
         * An unlisted key rejects the whole object. The two frame keys may be absent, but every
         * string and boolean key is required by the field readers.
         */
        private val KEYS = setOf(
            "version", "scopeID", "screen", "page", "title", "modalOpen", "closing", "canUndo", "canRedo",
            "playing", "loop", "expanded", "playbackVisible", "activeTool", "communityTab", "playbackFrame",
            "communityFrame"
        )

        /**
         * The whole body sits in runCatching, so a throw from a field reader, a frame check or
         * UUID.fromString also yields null rather than an exception.
         */
        fun validated(value: Any?): NativeChromeState? {
            return runCatching {
                val json = value as? JSONObject ?: return null
                if (!KEYS.containsAll(json.keys().asSequence().toSet())) return null
                val encoded = json.toString().toByteArray(Charsets.UTF_8)
                // The limit counts UTF-8 bytes of the re-serialized object, so multi-byte text
                // uses it up faster than its character count suggests.
                if (encoded.size > 8192) return null
                // Any Number equal to 1 passes, such as 1 or 1.0. A string "1" or a missing
                // version returns null.
                val version = (json.opt("version") as? Number)?.toDouble()
                    ?: return null
                if (version != 1.0) return null
                val scopeID = json.textField("scopeID")
                if (!Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(scopeID)) {
                    return null
                }
                UUID.fromString(scopeID)
                val screen = json.textField("screen")
                if (screen !in setOf("home", "editor")) return null
                val page = json.textField("page")
                if (page !in setOf("home", "design", "feed", "community", "settings")) return null
                val title = json.textField("title")
                // Counting code points means 120 emoji pass, even though each takes two UTF-16
                // chars (240 in all).
                if (title.codePointCount(0, title.length) > 120) return null
                val activeTool = json.textField("activeTool")
                if (activeTool !in setOf("shapes", "movement", "install", "pen", "effects")) return null
                val communityTab = json.textField("communityTab")
                if (communityTab !in setOf("templates", "saved", "yours")) return null
                NativeChromeState(
                    scopeID = scopeID,
                    screen = screen,
                    page = page,
                    title = title,
                    modalOpen = json.booleanField("modalOpen"),
                    closing = json.booleanField("closing"),
                    canUndo = json.booleanField("canUndo"),
                    canRedo = json.booleanField("canRedo"),
                    playing = json.booleanField("playing"),
                    loop = json.booleanField("loop"),
                    expanded = json.booleanField("expanded"),
                    playbackVisible = json.booleanField("playbackVisible"),
                    activeTool = activeTool,
                    communityTab = communityTab,
                    playbackFrame = json.frameField("playbackFrame"),
                    communityFrame = json.frameField("communityFrame")
                )
            }.getOrNull()
        }

        /**
         * A missing key or a non-String value throws here, and the surrounding runCatching turns
         * that into a null result.
         */
        private fun JSONObject.textField(key: String) =
            opt(key) as? String ?: throw IllegalArgumentException("Invalid chrome string")

        private fun JSONObject.booleanField(key: String) =
            opt(key) as? Boolean ?: throw IllegalArgumentException("Invalid chrome boolean")

        private fun JSONObject.frameField(key: String): NativeChromeFrame? {
            val value = opt(key)
            // An absent key and an explicit JSON null both mean no frame. Any other value must
            // pass NativeChromeFrame.validated, or the whole state is rejected.
            if (value == null || value === JSONObject.NULL) return null
            return NativeChromeFrame.validated(value) ?: throw IllegalArgumentException("Invalid chrome frame")
        }
    }
}
