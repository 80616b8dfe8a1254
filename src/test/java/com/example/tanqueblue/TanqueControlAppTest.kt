/*
 * Runs Robolectric tests that launch the app from its launcher intent and drive its Compose screen
 * the way a user would. The helpers grant the Bluetooth permissions, bond shadow devices to the
 * default adapter, then connect through the connect button and the device dialog. The app writes
 * to an RFCOMM socket made from the HC-06 shadow device, and the tests read that socket's output
 * sink one byte at a time. They check the status texts, denied permissions, failed and cancelled
 * connects, and which command character each drive button writes.
 */
package com.example.tanqueblue

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TanqueControlAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The name "HC-06" is what the dialog row and the "CONECTADO: HC-06" status show, so connect()
     * depends on it.
     */
    private val hc06 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("HC-06") }
    /**
     * Built on first use and then kept, so every shadowOf(socket) call in one test sets up or
     * inspects the same socket object.
     */
    private val socket by lazy { hc06.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")) }

    // Starts the app as Android does: through the manifest's launcher entry.
    private fun start(): ActivityScenario<Activity> = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Replaces the whole bonded set, so a later call with fewer devices drops the earlier ones.
     */
    private fun pair(vararg devices: BluetoothDevice) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices.toSet())

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Polls until at least one node with exactly this text exists, and fails the test if the wait
     * times out.
     */
    private fun awaitText(text: String) = compose.waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun startPaired(): ActivityScenario<Activity> {
        // Granted before launch, so the first connect click goes straight to the device dialog
        // instead of asking for permissions.
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        pair(hc06)
        return start()
    }

    // Connects to HC-06 through the app's own button and dialog.
    private fun connect() {
        // The first click opens the device dialog and the second taps the device's row in it.
        click("CONECTAR HC-06")
        click("HC-06")
        awaitText("CONECTADO: HC-06")
    }

    private fun startConnected() = startPaired().also { connect() }

    // The next command that the app wrote to the tank.
    private fun sent(): Char {
        // Each command is one byte, so every call takes the oldest unread command, in the order it
        // was written.
        val sink = shadowOf(socket).outputStreamSink
        compose.waitUntil { sink.available() > 0 }
        return sink.read().toChar()
    }

    @Test
    fun startShowsTheDisconnectedController() {
        start()
        compose.onNodeWithText("TANQUE BLUETOOTH").assertIsDisplayed()
        compose.onNodeWithText("DESCONECTADO").assertIsDisplayed()
        compose.onNodeWithText("CONECTAR HC-06").assertIsDisplayed()
    }

    @Test
    fun connectListsPairedDevicesAndConnectsToTheTappedOne() {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        pair(hc06, ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF"))
        start()
        click("CONECTAR HC-06")
        compose.onNodeWithText("Seleccionar Tanque").assertIsDisplayed()
        compose.onNodeWithText("AA:BB:CC:DD:EE:FF").assertIsDisplayed()
        click("HC-06")
        awaitText("CONECTADO: HC-06")
        compose.onNodeWithText("DESCONECTAR").assertIsDisplayed()
    }

    @Test
    fun connectShowsDeniedPermissionsNoPairedDeviceAndAFailedConnect() {
        val scenario = start()
        click("CONECTAR HC-06")
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // Answers the app's last permission request by denying every permission it asked for,
            // in an array of the same length.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        awaitText("PERMISOS DENEGADOS")

        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        click("CONECTAR HC-06")
        awaitText("NO HAY DISPOSITIVOS EMPAREJADOS")

        pair(hc06)
        socket.close() // a closed socket throws its connect exception
        // The exception's message shows after "ERROR: " in the status line.
        shadowOf(socket).setConnectException(IOException("sin respuesta"))
        click("CONECTAR HC-06")
        click("HC-06")
        awaitText("ERROR: sin respuesta")
        compose.onNodeWithText("CONECTAR HC-06").assertIsDisplayed()
    }

    // Leaving while connect() blocks cancels the attempt, which then must close its socket.
    @Test
    fun leavingWhileConnectingClosesTheSocket() {
        val scenario = startPaired()
        // Holds connect() so the attempt is still running, and still shows "CONECTANDO...", when
        // the activity is destroyed.
        shadowOf(socket).blockConnect()
        click("CONECTAR HC-06")
        click("HC-06")
        awaitText("CONECTANDO...")
        scenario.close()
        shadowOf(socket).unblockConnect()
        // Idles the main looper too, so the failed attempt's status write is applied in this test.
        repeat(100) { if (socket.isConnected) Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertFalse(socket.isConnected)
    }

    @Test
    fun disconnectClosesTheSocket() {
        startConnected()
        click("DESCONECTAR")
        compose.onNodeWithText("DESCONECTADO").assertIsDisplayed()
        compose.onNodeWithText("CONECTAR HC-06").assertIsDisplayed()
        assertFalse(socket.isConnected)
    }

    @Test
    fun driveButtonsWriteTheirCommands() {
        startConnected()
        // Each button's label is paired with the single character it should write, for example "▲"
        // writes '1'.
        for ((button, command) in listOf("▲" to '1', "■" to '2', "▼" to '6', "↻" to '5')) {
            click(button)
            assertEquals(command, sent())
        }
        // Nothing left in the sink means each click wrote exactly one byte.
        assertEquals(0, shadowOf(socket).outputStreamSink.available())
        assertTrue(ShadowLog.getLogsForTag("BT").any { it.msg == "Enviado: 1" })
    }

    @Test
    fun holdingATurnWritesItAndTheReleaseWritesTheLastMode() {
        startConnected()
        // Presses the button and reads the turn command, then releases it and reads the command
        // written on release.
        fun hold(button: String): Pair<Char, Char> {
            compose.onNodeWithText(button).performTouchInput { down(center) }
            val turn = sent()
            compose.onNodeWithText(button).performTouchInput { up() }
            return turn to sent()
        }
        // No mode has been chosen yet, so the release after ◄ writes '1'.
        assertEquals('3' to '1', hold("◄"))
        click("■")
        assertEquals('2', sent())
        click("↻")
        assertEquals('5', sent())
        // ↻ wrote '5' but did not replace ■ as the last mode, so releasing ► writes '2'.
        assertEquals('4' to '2', hold("►"))
    }

    @Test
    fun driveWritesNothingUnconnectedAndShowsALostConnection() {
        startPaired()
        // Written before connecting, so the log below holds only the later "Enviado: 2".
        click("▲")
        connect()
        click("■")
        assertEquals('2', sent())
        assertEquals(listOf("Enviado: 2"), ShadowLog.getLogsForTag("BT").map { it.msg })

        // Closing the sink makes the app's next write fail, and that failure shows as the
        // lost-connection status.
        shadowOf(socket).outputStreamSink.close()
        click("▲")
        awaitText("CONEXIÓN PERDIDA")
    }
}
