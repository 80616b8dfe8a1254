package com.example.tanqueblue

import android.bluetooth.BluetoothSocket
import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendCommandAction(
    private val comando: String,
    private val bluetoothSocketState: MutableState<BluetoothSocket?>,
    private val isConnectedState: MutableState<Boolean>,
    private val connectionStatusState: MutableState<String>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // With no socket the write is skipped, yet the command is still logged as sent.
            // toByteArray() uses UTF-8, so each one-digit command is sent as a single byte
            // with no terminator.
            bluetoothSocketState.value?.outputStream?.write(comando.toByteArray())
            Log.d("BT", "Enviado: $comando")
        } catch (e: IOException) {
            // State is written on Main whatever dispatcher this was called from.
            withContext(Dispatchers.Main) {
                isConnectedState.value = false
                connectionStatusState.value = "CONEXIÓN PERDIDA"
            }
        }
    }
}
