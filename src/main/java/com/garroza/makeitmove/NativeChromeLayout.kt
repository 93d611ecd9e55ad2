/*
 * Wraps a WebView in native Android chrome: a top toolbar, a floating bottom navigation bar, a
 * playback strip and a three-tab community toggle. Taps become action strings that go to onAction
 * (or onImport) only when the current NativeChromeState allows them. The host pushes state through
 * render, which rebuilds the menus only when the screen key changes and otherwise just updates
 * enablement, titles, selection and overlay placement. Preferences drive colours and label text
 * through applyAppearance. The measured bar heights are sent back into the page as CSS variables
 * so web content can avoid the native bars.
 */
package com.garroza.makeitmove

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

/**
 * Built only in code; the page view is added first so every native bar is stacked above it.
 */
@SuppressLint("ViewConstructor")
internal class NativeChromeLayout(
    context: Context,
    private val web: WebView,
    private val onAction: (String) -> Unit,
    private val onImport: () -> Unit,
    private var preferences: NativePreferences = NativePreferences(),
) : FrameLayout(context) {
    /**
     * Its menu is cleared and refilled by configureToolbar, so item ids and toolbarActions are
     * only valid until the next rebuild.
     */
    private val toolbar = Toolbar(context)
    private val navigation = BottomNavigationView(context)
    private val playback = LinearLayout(context)
    /**
     * Required single selection means one tab is always checked once applyCommunitySelection has
     * run.
     */
    private val community = MaterialButtonToggleGroup(context).apply {
        isSingleSelection = true
        isSelectionRequired = true
    }
    /**
     * Maps menu item ids (300 and up) to the action strings they dispatch; cleared together with
     * the menu in configureNavigation.
     */
    private val navigationActions = linkedMapOf<Int, String>()
    /**
     * Maps toolbar item ids (100 and up) to actions; refilled in step with toolbar.menu by
     * configureToolbar.
     */
    private val toolbarActions = linkedMapOf<Int, String>()
    /**
     * Keyed by action; the insertion order is the left-to-right order of the buttons in the strip.
     */
    private val playbackButtons = linkedMapOf<String, ImageButton>()
    /**
     * Maps the toggle buttons' view ids (200–202) to their community actions.
     */
    private val communityActions = linkedMapOf<Int, String>()
    /**
     * Either "editor" or "home.<page>"; null forces render to rebuild both menus on its next call.
     */
    private var configuredScreen: String? = null
    private var state = NativeChromeState()
    /**
     * Set while the code itself checks a community tab, so the checked listener does not send that
     * change back out as a tap.
     */
    private var applyingSelection = false
    /**
     * Last top and bottom inset in pixels sent to the page; used to skip repeated identical
     * scripts.
     */
    private var lastInsets: Pair<Int, Int>? = null

    init {
        addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        toolbar.minimumHeight = dp(56.0)
        toolbar.setContentInsetsRelative(dp(12.0), dp(12.0))
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, dp(56.0), Gravity.TOP))
        toolbar.setNavigationOnClickListener {
            // The same button is Back in the editor and Menu elsewhere; dispatch drops the action
            // if the state does not allow it.
            dispatch(if (state.screen == "editor") "editor.back" else "home.menu")
        }
        toolbar.setOnMenuItemClickListener { item ->
            val action = toolbarActions[item.itemId] ?: return@setOnMenuItemClickListener false
            if (state.allows(action)) {
                // Import goes to its own callback rather than onAction; in both cases the click is
                // consumed even when the action is blocked.
                if (action == "home.import") onImport() else onAction(action)
            }
            true
        }

        navigation.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        navigation.isItemHorizontalTranslationEnabled = false
        navigation.itemIconSize = dp(23.0)
        navigation.elevation = 0f
        // The bar floats above the content, so system insets must not pad it.
        ViewCompat.setOnApplyWindowInsetsListener(navigation) { view, insets ->
            view.setPadding(0, 0, 0, 0)
            insets
        }
        // Sits 12 dp in from the sides and bottom, which is why updateInsets adds 12 dp to the
        // measured bar height.
        addView(navigation, LayoutParams(LayoutParams.MATCH_PARENT, dp(80.0), Gravity.BOTTOM).apply {
            setMargins(dp(12.0), 0, dp(12.0), dp(12.0))
        })
        navigation.setOnItemSelectedListener { item ->
            navigationActions[item.itemId]?.let(::dispatch)
            // Returning false keeps the tapped item from being selected by the tap itself; render
            // checks items from the state it is given instead.
            false
        }
        // Tapping the already selected item still sends its action.
        navigation.setOnItemReselectedListener { item ->
            navigationActions[item.itemId]?.let(::dispatch)
        }

        playback.orientation = LinearLayout.HORIZONTAL
        playback.gravity = Gravity.CENTER
        playback.setPadding(dp(4.0), dp(4.0), dp(4.0), dp(4.0))
        // Starts at zero size; placeOverlay sizes, positions and shows it from the state's frame.
        addView(playback, LayoutParams(0, 0))
        listOf(
            Triple("playback.expand", "Развернуть холст", R.drawable.chrome_expand),
            Triple("playback.toggle", "Воспроизвести", R.drawable.chrome_play),
            Triple("playback.loop", "Повторять", R.drawable.chrome_repeat),
            Triple("playback.previous", "Отменить", R.drawable.chrome_undo),
            Triple("playback.next", "Повторить", R.drawable.chrome_redo),
        ).forEach { (action, label, resource) ->
            val button = ImageButton(context, null, android.R.attr.borderlessButtonStyle)
            button.contentDescription = t(label)
            button.setImageResource(resource)
            button.setPadding(dp(12.0), dp(12.0), dp(12.0), dp(12.0))
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
            button.setOnClickListener { dispatch(action) }
            playbackButtons[action] = button
            playback.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }

        addView(community, LayoutParams(0, 0))
        listOf(
            "templates" to "Обзор",
            "saved" to "Сохранённое",
            "yours" to "Ваши работы",
        ).forEachIndexed { index, (tab, source) ->
            val id = 200 + index
            val button =
                MaterialButton(
                    context,
                    null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle,
                ).apply {
                    this.id = id
                    text = t(source)
                    contentDescription = text
                    isAllCaps = false
                    textSize = 12f
                    insetTop = 0
                    insetBottom = 0
                    minimumHeight = 0
                    minimumWidth = 0
                    setPadding(dp(8.0), 0, dp(8.0), 0)
                }
            communityActions[id] = "community.$tab"
            community.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        // After a user tap, the checked tab is reset to state.communityTab, so the visible tab
        // changes only when the host renders a state with the new tab.
        community.addOnButtonCheckedListener { _, checkedId, checked ->
            if (checked && !applyingSelection) {
                communityActions[checkedId]?.let(::dispatch)
                applyCommunitySelection()
            }
        }
        // Any layout change may alter bar heights, so the page insets are recomputed; updateInsets
        // returns early when nothing changed.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateInsets() }
        // Appearance is applied before the first render, so the toolbar is first configured from
        // the default state.
        applyAppearance()
        render(state)
    }

    /**
     * Replaces preferences and redoes every piece of text and colour that depends on them.
     */
    fun setPreferences(next: NativePreferences) {
        preferences = next
        // Clearing the key makes render rebuild both menus, so their labels come from the new
        // preferences.
        configuredScreen = null
        for (index in 0 until community.childCount) {
            val tab = community.getChildAt(index) as MaterialButton
            // Relies on the group holding exactly the three tabs in creation order.
            tab.text = t(listOf("Обзор", "Сохранённое", "Ваши работы")[index])
            tab.contentDescription = tab.text
        }
        // Toggle and expand are left out because render sets their descriptions from the playing
        // and expanded flags.
        mapOf(
            "playback.loop" to "Повторять",
            "playback.previous" to "Отменить",
            "playback.next" to "Повторить",
        ).forEach { (action, label) ->
            playbackButtons[action]?.contentDescription = t(label)
        }
        applyAppearance()
        render(state)
    }

    /**
     * Applies a host state; safe to call often, since menus are rebuilt only on a screen change
     * and the other steps only update existing views.
     */
    fun render(next: NativeChromeState) {
        state = next
        // Every editor state shares one key, so changing tool never rebuilds menus; each home page
        // has its own key because the toolbar actions differ by page.
        val nextScreen = if (next.screen == "editor") "editor" else "home.${next.page}"
        if (configuredScreen != nextScreen) {
            configuredScreen = nextScreen
            configureToolbar()
            configureNavigation()
        }

        toolbar.title =
            if (next.screen == "editor") {
                next.title
            } else {
                when (next.page) {
                    "design" -> t("Дизайн")
                    "community" -> t("Комьюнити")
                    "feed" -> t("Лента")
                    "settings" -> t("Настройки")
                    else -> "MakeItMove"
                }
            }
        // While not ready, a modal is open or the screen is closing, the toolbar is disabled, its
        // icon dimmed and both overlays hidden.
        val blocked = !next.ready || next.modalOpen || next.closing
        toolbar.isEnabled = !blocked
        toolbar.navigationIcon?.alpha = if (blocked) 96 else 255
        for (index in 0 until toolbar.menu.size()) {
            val item = toolbar.menu.getItem(index)
            val action = toolbarActions[item.itemId]
            // Items with no mapped action stay disabled.
            item.isEnabled = action != null && next.allows(action)
        }

        val navigationMenu = navigation.menu
        for (index in 0 until navigationMenu.size()) {
            val item = navigationMenu.getItem(index)
            val action = navigationActions[item.itemId] ?: continue
            item.isEnabled = next.allows(action)
            val selection =
                if (next.screen == "editor") {
                    action == "tool.${next.activeTool}"
                } else {
                    action == "page.${next.page}"
                }
            // Only ever checks an item; clearing the other items is left to the navigation view.
            if (selection && !item.isChecked) item.isChecked = true
        }

        // The strip shows only in the editor, when the state asks for it and nothing is blocking.
        placeOverlay(playback, if (next.screen == "editor" && next.playbackVisible && !blocked) next.playbackFrame else null)
        playbackButtons.forEach { (action, button) -> button.isEnabled = next.allows(action) }
        playbackButtons["playback.toggle"]?.apply {
            setImageResource(if (next.playing) R.drawable.chrome_pause else R.drawable.chrome_play)
            contentDescription = t(if (next.playing) "Пауза" else "Воспроизвести")
        }
        playbackButtons["playback.expand"]?.contentDescription =
            t(if (next.expanded) "Обычный размер холста" else "Развернуть холст")
        updatePlaybackTint()

        val showCommunity = next.screen == "home" && next.page == "community" && !blocked
        placeOverlay(community, if (showCommunity) next.communityFrame else null)
        for (index in 0 until community.childCount) {
            // All three tabs share one switch: whether "community.templates" is allowed.
            community.getChildAt(index).isEnabled = next.allows("community.templates")
        }
        applyCommunitySelection()
        // Last, so the page receives insets that match the bars as placed above.
        updateInsets()
    }

    /**
     * Resolves dark or light mode and the accent colour from preferences and repaints every native
     * surface with them, then tells the page.
     */
    fun applyAppearance() {
        val dark = preferences.dark(resources.configuration)
        val surface = if (dark) Color.rgb(28, 28, 30) else Color.WHITE
        val text = if (dark) Color.rgb(242, 242, 247) else Color.rgb(28, 28, 30)
        val subtitle = if (dark) Color.rgb(174, 174, 178) else Color.rgb(99, 99, 102)
        val accent = preferences.color(dark)

        setBackgroundColor(if (dark) Color.BLACK else Color.rgb(242, 242, 247))
        web.setBackgroundColor(if (dark) Color.BLACK else Color.rgb(242, 242, 247))
        // configureToolbar repeats this rule: the toolbar is solid only in the editor and
        // transparent over home pages.
        toolbar.setBackgroundColor(if (state.screen == "editor") surface else Color.TRANSPARENT)
        toolbar.setTitleTextColor(text)
        toolbar.setSubtitleTextColor(subtitle)
        toolbar.overflowIcon?.setTint(text)

        navigation.background = solidSurface(surface, 28f)
        navigation.itemIconTintList = selectionColors(accent, subtitle)
        navigation.itemTextColor = selectionColors(accent, subtitle)
        navigation.isItemActiveIndicatorEnabled = true
        // Indicator mixes accent into the surface: 12% of the way to accent in light mode, 24% in
        // dark.
        val indicator = ColorUtils.blendARGB(surface, accent, if (dark) 0.24f else 0.12f)
        navigation.itemActiveIndicatorColor = ColorStateList.valueOf(indicator)

        playback.background = solidSurface(surface, 28f)
        community.background = solidSurface(surface, 22f)
        for (index in 0 until community.childCount) {
            (community.getChildAt(index) as MaterialButton).apply {
                setTextColor(selectionColors(accent, text))
                backgroundTintList = ColorStateList.valueOf(surface)
                strokeColor = ColorStateList.valueOf(if (dark) Color.rgb(58, 58, 60) else Color.rgb(209, 209, 214))
                rippleColor =
                    ColorStateList.valueOf(if (dark) Color.rgb(58, 58, 60) else Color.rgb(229, 229, 234))
            }
        }
        // Rebuilding the toolbar recreates its icons with the tint for the new mode, since icon()
        // tints when each drawable is created.
        configureToolbar()
        updatePlaybackTint()
        applyWebAppearance()
    }

    /**
     * Marks the page's root element with "dark" or "light" and fires a custom event so page
     * scripts can restyle; no result is awaited.
     */
    fun applyWebAppearance() {
        val scheme = if (preferences.dark(resources.configuration)) "dark" else "light"
        web.evaluateJavascript(
            "document.documentElement.dataset.nativeColorScheme='$scheme';" +
                "window.dispatchEvent(new Event('garroza-native-appearance'));",
            null,
        )
    }

    /**
     * Forgets the cached insets so the next update re-sends them even when heights are unchanged.
     */
    fun refreshInsets() {
        lastInsets = null
        updateInsets()
    }

    /**
     * Rebuilds the navigation icon, overflow icon and action items for the current screen; pages
     * other than home get no navigation icon and no actions.
     */
    private fun configureToolbar() {
        val editor = state.screen == "editor"
        toolbar.navigationIcon =
            when {
                editor -> icon(R.drawable.chrome_back)
                state.page == "home" -> icon(R.drawable.chrome_menu)
                else -> null
            }
        toolbar.overflowIcon = icon(R.drawable.chrome_more)
        toolbar.navigationContentDescription =
            when {
                editor -> t("Назад")
                state.page == "home" -> t("Меню")
                else -> null
            }
        val dark = preferences.dark(resources.configuration)
        toolbar.setBackgroundColor(if (editor) (if (dark) Color.rgb(28, 28, 30) else Color.WHITE) else Color.TRANSPARENT)
        // Menu and map are cleared together so that addToolbarAction's ids restart at 100 and
        // match.
        toolbar.menu.clear()
        toolbarActions.clear()
        if (editor) {
            addToolbarAction("editor.export", "Экспортировать", R.drawable.chrome_export, always = true)
            addToolbarAction("editor.undo", "Отменить", null)
            addToolbarAction("editor.redo", "Повторить", null)
            addToolbarAction("editor.layers", "Слои", null)
            addToolbarAction("editor.plugins", "Плагины", R.drawable.chrome_plugins, ifRoom = true)
            addToolbarAction("editor.composition", "Композиции", R.drawable.chrome_composition, always = true)
            addToolbarAction(
                "editor.workspace-settings",
                "Настройки рабочего пространства",
                R.drawable.chrome_settings,
                always = true,
            )
        } else if (state.page == "home") {
            addToolbarAction("home.import", "Импортировать", R.drawable.chrome_import, always = true)
            addToolbarAction("home.create", "Создать проект", R.drawable.chrome_add, always = true)
        }
    }

    private fun addToolbarAction(
        action: String,
        label: String,
        iconResource: Int?,
        always: Boolean = false,
        ifRoom: Boolean = false,
    ) {
        // Menu item ids start at 100 and double as the display order.
        val id = 100 + toolbarActions.size
        toolbarActions[id] = action
        val item = toolbar.menu.add(0, id, id, t(label))
        iconResource?.let { item.icon = icon(it) }
        // Starting enablement from the current state; render updates it again afterwards.
        item.isEnabled = state.allows(action)
        item.setShowAsAction(
            when {
                always -> MenuItem.SHOW_AS_ACTION_ALWAYS
                ifRoom -> MenuItem.SHOW_AS_ACTION_IF_ROOM
                else -> MenuItem.SHOW_AS_ACTION_NEVER
            },
        )
    }

    /**
     * Editor screens show five tool items and home screens four page items; ids start at 300 and
     * order follows list position.
     */
    private fun configureNavigation() {
        navigation.menu.clear()
        navigationActions.clear()
        val items =
            if (state.screen == "editor") {
                listOf(
                    Triple("tool.shapes", "Фигуры", R.drawable.chrome_shapes),
                    Triple("tool.movement", "Анимация", R.drawable.chrome_diamond),
                    Triple("tool.install", "Импорт", R.drawable.chrome_import),
                    Triple("tool.pen", "Перо", R.drawable.chrome_pen),
                    Triple("tool.effects", "Эффекты", R.drawable.chrome_effects),
                )
            } else {
                listOf(
                    Triple("page.home", "Главная", R.drawable.chrome_home),
                    Triple("page.design", "Дизайн", R.drawable.chrome_pen),
                    Triple("page.community", "Комьюнити", R.drawable.chrome_community),
                    Triple("page.settings", "Настройки", R.drawable.chrome_settings),
                )
            }
        items.forEachIndexed { index, (action, label, resource) ->
            val id = 300 + index
            navigationActions[id] = action
            navigation.menu.add(0, id, index, t(label)).setIcon(resource)
        }
    }

    /**
     * Checks the tab whose action matches state.communityTab; with no match, the checked tab is
     * left unchanged.
     */
    private fun applyCommunitySelection() {
        applyingSelection = true
        communityActions.entries
            .firstOrNull { it.value == "community.${state.communityTab}" }
            ?.let { community.check(it.key) }
        applyingSelection = false
    }

    /**
     * Loop and expand are toggles, so they take the accent colour while on; every other button
     * uses the plain text colour.
     */
    private fun updatePlaybackTint() {
        val dark = preferences.dark(resources.configuration)
        val base = if (dark) Color.rgb(242, 242, 247) else Color.rgb(28, 28, 30)
        val active = preferences.color(dark)
        playbackButtons.forEach { (action, button) ->
            val enabled = (action == "playback.loop" && state.loop) || (action == "playback.expand" && state.expanded)
            button.imageTintList = ColorStateList.valueOf(if (enabled) active else base)
        }
    }

    /**
     * Frame values are in dp. The view is hidden when the frame is missing, empty, or lies wholly
     * above or below the layout; for example, with a height of 1600 px at density 2 (800 dp), a
     * frame at y = 810 is hidden.
     */
    private fun placeOverlay(view: View, frame: NativeChromeFrame?) {
        if (frame == null || frame.width <= 0 || frame.height <= 0 || frame.y + frame.height <= 0 || frame.y >= height / resources.displayMetrics.density) {
            view.visibility = GONE
            return
        }
        view.visibility = VISIBLE
        // Replaces the layout params each time; with no gravity, the margins place it from the
        // top-left corner.
        view.layoutParams = LayoutParams(dp(frame.width), dp(frame.height)).apply {
            leftMargin = dp(frame.x)
            topMargin = dp(frame.y)
        }
    }

    // Publishes the native bar heights to the page as CSS variables.
    private fun updateInsets() {
        // Returns without caching, so a later call still sends values once the page has width and
        // the state is ready.
        if (web.width <= 0 || !state.ready) return
        val top = toolbar.height.takeIf { it > 0 } ?: dp(56.0)
        // Falls back to 56 dp and 92 dp (80 dp bar plus 12 dp margin) before the bars are
        // measured.
        val bottom = navigation.height.takeIf { it > 0 }?.plus(dp(12.0)) ?: dp(92.0)
        val next = top to bottom
        if (lastInsets == next) return
        lastInsets = next
        // Pixels go to the page as CSS pixels: at density 2, a 112 px toolbar and 160 + 24 px
        // bottom become 56px and 92px.
        val scale = resources.displayMetrics.density
        web.evaluateJavascript(
            "document.documentElement.style.setProperty('--native-top-inset','${top / scale}px');" +
                "document.documentElement.style.setProperty('--native-bottom-inset','${bottom / scale}px');" +
                "window.dispatchEvent(new Event('resize'));",
            null,
        )
    }

    /**
     * Every visible label goes through preferences.text, which is why setPreferences must reapply
     * labels.
     */
    private fun t(source: String): String = preferences.text(source)

    /**
     * The single gate through which chrome taps reach onAction; actions the state does not allow
     * are dropped silently.
     */
    private fun dispatch(action: String) {
        if (state.allows(action)) onAction(action)
    }

    /**
     * Truncates rather than rounds: 12 dp at density 2.625 is 31.5 px and becomes 31.
     */
    private fun dp(value: Double): Int = (value * resources.displayMetrics.density).toInt()

    private fun icon(resource: Int): Drawable? =
        context.getDrawable(resource)?.mutate()?.apply {
            val dark = preferences.dark(resources.configuration)
            setTint(if (dark) Color.rgb(242, 242, 247) else Color.rgb(28, 28, 30))
        }

    /**
     * Radius is in dp; the surface is flat with elevation zero.
     */
    private fun solidSurface(color: Int, radius: Float): MaterialShapeDrawable =
        MaterialShapeDrawable(
            ShapeAppearanceModel.builder().setAllCornerSizes(dp(radius.toDouble()).toFloat()).build(),
        ).apply {
            fillColor = ColorStateList.valueOf(color)
            elevation = 0f
        }

    /**
     * Order matters because the first matching state set wins: checked items get the selected
     * colour and the empty set catches everything else.
     */
    private fun selectionColors(selected: Int, normal: Int): ColorStateList =
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(selected, normal),
        )
}
