/*
 * Closes the connect dialog, then opens an RFCOMM socket to the chosen Bluetooth device in a
 * coroutine and reports progress through shared Compose states. The status text goes from
 * connecting to either connected or an error message. The socket state and connected flag change
 * only after connect() returns.
 */
package com.example.tanqueblue

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConnectDialogConfirmAction(
    private val scope: CoroutineScope,
    private val showDialogState: MutableState<Boolean>,
    private val device: BluetoothDevice,
    private val connectionStatusState: MutableState<String>,
    private val bluetoothSocketState: MutableState<BluetoothSocket?>,
    private val isConnectedState: MutableState<Boolean>
) {
    operator fun invoke() {
        // The dialog is hidden before the launch, so it closes even when the connection later
        // fails.
        showDialogState.value = false
        scope.launch {
            connectionStatusState.value = "CONECTANDO..."
            var socket: BluetoothSocket? = null
            try {
                // Serial Port Profile UUID
                socket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                )
                // connect() blocks until the link is made or fails, so it runs on the IO
                // dispatcher; the state writes after it resume on the scope's own dispatcher.
                withContext(Dispatchers.IO) { socket.connect() }
                // The socket is stored before the flag is raised, so code that sees the connected
                // flag set also finds this socket.
                bluetoothSocketState.value = socket
                isConnectedState.value = true
                connectionStatusState.value = "CONECTADO: ${device.name}"
            } catch (e: Exception) {
                // On any failure the socket and connected flag keep their previous values; only
                // the status text changes and the new socket is closed.
                connectionStatusState.value = "ERROR: ${e.message}"
                try { socket?.close() } catch (e: Exception) { }
            }
        }
    }
}
