package com.bradania.zotero.translation

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import com.bradania.zotero.ui.singletonStateOf

/**
 * Hot-device back-off for translation.
 *
 * What slows down is the work running ahead of the reader, the prefetch:
 *
 *   fair        lookahead drops one step
 *   serious     lookahead goes to zero
 *   critical    lookahead goes to zero
 *   power save  lookahead goes to zero
 */
object TranslationThermal {

    enum class Level { NOMINAL, FAIR, SERIOUS, CRITICAL }

    /** Observable state, not a snapshot. */
    private val levelState = singletonStateOf(Level.NOMINAL)
    var level: Level
        get() = levelState.value
        private set(value) {
            levelState.value = value
        }

    private val powerSaveState = singletonStateOf(false)
    var powerSave: Boolean
        get() = powerSaveState.value
        internal set(value) {
            powerSaveState.value = value
        }

    /** "Continue anyway", cleared whenever the level changes. */
    private val continueAnywayState = singletonStateOf(false)
    var continueAnyway: Boolean
        get() = continueAnywayState.value
        set(value) {
            continueAnywayState.value = value
        }

    /**
     * NONE and LIGHT both count as nominal. Every status not listed here, including ones above
     * SEVERE, maps to CRITICAL.
     */
    fun levelOf(thermalStatus: Int): Level = when (thermalStatus) {
        PowerManager.THERMAL_STATUS_NONE,
        PowerManager.THERMAL_STATUS_LIGHT -> Level.NOMINAL
        PowerManager.THERMAL_STATUS_MODERATE -> Level.FAIR
        PowerManager.THERMAL_STATUS_SEVERE -> Level.SERIOUS
        else -> Level.CRITICAL
    }

    /** How far past the page on screen the prefetch may reach. */
    fun lookahead(level: Level, powerSave: Boolean): Int {
        // Power save wins over the level: it gives zero even at NOMINAL.
        if (powerSave) return 0
        return when (level) {
            // Pages past the one on screen. FAIR is one step less, so 3 becomes 2.
            Level.NOMINAL -> 3
            Level.FAIR -> 2
            Level.SERIOUS, Level.CRITICAL -> 0
        }
    }

    /** The current lookahead. */
    fun lookahead(): Int = lookahead(level, powerSave)

    /** The two hooks that touch the device; replaceable. */
    internal var follow: (Context) -> Unit = ::register
    internal var unfollow: (Context) -> Unit = ::unregister

    private var holders = 0
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    private var powerReceiver: BroadcastReceiver? = null

    /**
     * Start following the device. Reference counted: only the last [stop]
     * unregisters.
     */
    fun start(context: Context) {
        // follow runs on every start. The null checks in register keep a second start from adding
        // a second listener or receiver.
        holders++
        follow(context.applicationContext)
    }

    fun stop(context: Context) {
        // A stop without a matching start is ignored, so the count never goes below zero.
        if (holders == 0) return
        holders--
        if (holders == 0) unfollow(context.applicationContext)
    }

    @SuppressLint("NewApi")
    private fun register(app: Context) {
        val power = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return

        // This seeds the current mode, because the broadcast only reports changes.
        power.isPowerSaveMode.let { powerSave = it }

        // Thermal listeners exist only from Q. Below that, level stays NOMINAL unless
        // onThermalStatus is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            thermalListener == null
        ) {
            val listener = PowerManager.OnThermalStatusChangedListener { status ->
                onThermalStatus(status)
            }
            thermalListener = listener
            power.addThermalStatusListener(listener)
        }

        if (powerReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(received: Context, intent: Intent) {
                    // This re-reads the mode from PowerManager instead of reading anything from
                    // the intent.
                    powerSave = power.isPowerSaveMode
                }
            }
            powerReceiver = receiver
            app.registerReceiver(
                receiver,
                IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            )
        }
    }

    @SuppressLint("NewApi")
    private fun unregister(app: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val listener = thermalListener
            if (listener != null) {
                (app.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                    ?.removeThermalStatusListener(listener)
            }
        }
        thermalListener = null

        // Any exception from unregisterReceiver is swallowed, so the field is still cleared.
        powerReceiver?.let { runCatching { app.unregisterReceiver(it) } }
        powerReceiver = null
    }

    internal fun onThermalStatus(status: Int) {
        val now = levelOf(status)
        // A repeated report of the same level keeps an earlier "continue anyway".
        if (now == level) return
        // Any change of level withdraws an earlier "continue anyway".
        continueAnyway = false
        level = now
    }

    /** Restores the initial state. */
    internal fun reset() {
        level = Level.NOMINAL
        continueAnyway = false
        holders = 0
        powerSave = false
    }
}
